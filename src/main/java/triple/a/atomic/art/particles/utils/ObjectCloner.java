package triple.a.atomic.art.particles.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCloner {
    // so that nobody can accidentally create an ObjectCloner object
    private ObjectCloner(){}

    // returns a deep copy of an object
    public static <E> E deepCopy(E oldObj) throws Exception {
        // The whole object graph must be Serializable, or writeObject throws
        // NotSerializableException. Transient fields come back as null, zero or false.
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // serialize and pass the object
            oos.writeObject(oldObj);
            // Flushing before toByteArray makes sure the buffered block data is in the array.
            oos.flush();
            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bin);
            // return the new object
            return (E) ois.readObject();
        } catch(Exception e) {
            throw e;
        } finally {
            if(oos != null) { oos.close();}
            if(ois != null) {ois.close();}
        }
    }
}
