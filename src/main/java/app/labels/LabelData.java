package app.labels;

// Holder for placement and rendering information for one label.
public class LabelData {
    public short width;
    public short height;
    public String text;
    public boolean hidden = false;
    public short priority;
    public int centerX;
    public int centerY;
    public short angle = 0;
}
