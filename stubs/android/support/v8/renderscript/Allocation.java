// Stand-in for the RenderScript support library's Allocation (not served here, and its runtime
// can't run here): it really holds its elements' 32-bit values and copies them in and out.
package android.support.v8.renderscript;

public class Allocation {

    private final Type type;
    private final int[] data;

    private Allocation(Type type) {
        this.type = type;
        data = new int[type.count * type.getElement().vectorSize];
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(new Type(e, count));
    }

    public Type getType() {
        return type;
    }

    public void copyFrom(int[] d) {
        System.arraycopy(d, 0, data, 0, data.length);
    }

    public void copyFrom(float[] d) {
        for (int i = 0; i < data.length; i++) {
            data[i] = Float.floatToRawIntBits(d[i]);
        }
    }

    public void copyTo(float[] d) {
        for (int i = 0; i < data.length; i++) {
            d[i] = Float.intBitsToFloat(data[i]);
        }
    }
}
