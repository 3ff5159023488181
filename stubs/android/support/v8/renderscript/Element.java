// Stand-in for the RenderScript support library's Element (not served here): a data kind and the
// number of 32-bit values in one element.
package android.support.v8.renderscript;

public class Element {

    private final String kind;
    final int vectorSize;

    private Element(String kind, int vectorSize) {
        this.kind = kind;
        this.vectorSize = vectorSize;
    }

    public static Element F32(RenderScript rs) {
        return new Element("F32", 1);
    }

    public static Element I32(RenderScript rs) {
        return new Element("I32", 1);
    }

    public static Element U32(RenderScript rs) {
        return new Element("U32", 1);
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element("ALLOCATION", 1);
    }

    public static Element F32_2(RenderScript rs) {
        return new Element("F32", 2);
    }

    public static Element I32_2(RenderScript rs) {
        return new Element("I32", 2);
    }

    public boolean isCompatible(Element e) {
        return kind.equals(e.kind) && vectorSize == e.vectorSize;
    }
}
