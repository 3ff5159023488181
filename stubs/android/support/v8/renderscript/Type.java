// Stand-in for the RenderScript support library's Type (not served here): an element and a count.
package android.support.v8.renderscript;

public class Type {

    private final Element element;
    final int count;

    Type(Element element, int count) {
        this.element = element;
        this.count = count;
    }

    public Element getElement() {
        return element;
    }
}
