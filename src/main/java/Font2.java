import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font with either grid cells or variable-width glyphs
 */
public final class Font2 {
    // The image this font uses
    private Image image; 
    // For text font - holds the glyph map
    private byte[][] glyphTable; 
    // Turn on grid mode(glyph dimensions are same)
    private boolean gridMode; 
    // Cell size; the height is also the glyph height in text mode
    private int cellWidth; 
    private int cellHeight; 
    // Number of cells in each row
    private int cellsPerRow; 
    
    /**
     * Construct an empty Font2
     */
    public Font2() {
        
    }
    
    /**
     * Construct the Font2 from the given image resource
     * path: Image resource name
     */
    public Font2(String path) {
        try {
            // Load the image
            image = Image.createImage("/" + path);
        } catch(Exception e) {
            // On failure image stays null and later width or draw calls throw.
            System.out.println("Error During loading image 1!");
        }
        
        // Variable-width glyph mode
        this.gridMode = false;        
    }
    
    /**
     * Set the widths and heights of the text symbol glyphs in the image
     * widths: Array byte width of each glyph
     * height: height of each text glyph (all are same height)
     */
    public final void setGlyphWidths(byte[] widths, int height) {
        // Glyph rows are packed left to right in the order of the widths array.
        int startX=0, startY=0, i=0;
        // Build glyph metrics, 3 bytes for each symbol
        this.glyphTable = new byte[widths.length][3];
        
        // Track our position in the atlas
        startX = 0;
        startY = 0;
        this.cellHeight = height;
        
        // Convert the byte width array into the (x, y, width) triples
        for (i=0; i < widths.length; i++) {
            
            // Set each x and y location
            this.glyphTable[i][0] = (byte) (startX - 128);            
            this.glyphTable[i][1] = (byte) (startY - 128);
            
            // Set the character width
            this.glyphTable[i][2] = (byte) (widths[i] - 128);
            
            startX += widths[i];
            
            // Glyph runs past the image edge, so it starts the next row
            if(startX > image.getWidth()) {
                // Wrapping happens only after the glyph overflows, so the next row starts fresh; a
                // glyph ending exactly at the edge stays on its row.
                startY += height;
                this.glyphTable[i][1] = (byte) (startY - 128);
                this.glyphTable[i][0] = -128;
                startX = widths[i];
            }
        }
        
        // Turn off grid mode
        this.gridMode = false; 
    }
    
    /**
     * Divide the font atlas up into cells
     */
    public final void setGrid(int columns, int rows) {
        // Compute cell size based on grid size
        this.cellWidth = image.getWidth() / columns;
        // Integer division drops any remaining pixels at the right and bottom edges.
        this.cellHeight = image.getHeight() / rows;
        this.cellsPerRow = columns;
        // Use grid based rendering
        this.gridMode = true;
    }
    
    
    /**
     * Draw the font glyph
     * index: The index of the glyph to draw on the screen
     * x, y: Location on the screen where the symbol should appear
     */
    private void drawCell(Graphics graphics, int index, int x, int y) {
        int row=0, col=0, sourceX=0, sourceY=0;
        // Grid based font
        if (this.gridMode) {
            row = index / this.cellsPerRow;
            col = index - (row * this.cellsPerRow);
            
            // Top left corner of the cell in the image
            sourceY = row * this.cellHeight;
            sourceX = col * this.cellWidth;     
            
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            // Anchor 20 is top and left; the whole image is moved so the cell lands at x, y inside
            // the clip.
            graphics.drawImage(this.image, x - sourceX, y - sourceY, 20);
        } else {
            // Source position of the glyph in the image
            sourceX = this.glyphTable[index][0] + 128;
            sourceY = this.glyphTable[index][1] + 128;
            graphics.setClip(x, y, this.glyphTable[index][2] + 128, this.cellHeight);
            graphics.drawImage(this.image, x - sourceX, y - sourceY, 20);
        }
        // Resets the clip to the full canvas so later drawing is not confined to this glyph.
        graphics.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);    
    }
    
    /**
     * Draws the whole image
     * graphics: Reference to graphics context
     * x, y: Location to draw the image on the graphics context
     */
    public final void drawImage(Graphics graphics, int x, int y) {
        graphics.drawImage(this.image, x, y, 20);
    }
    
    /**
     * Return the width of the specified glyph
     */
    public final int glyphWidth(int glyph) {
        // Valid only after setGlyphWidths; in grid mode the table is null.
        return this.glyphTable[glyph][2] + 128;
    }
    
    /**
     * Convert ASCII char to location in the font
     */
    private static int charIndex(char symbol) {
        // Our first symbol is <space> and can be found at ASCII 32
        return symbol - 32;
    }
    
    /**
     * Display text on the given graphics object at the specified x,y
     * graphics: The graphics object to use
     * text: Text string to display
     * x, y: Top left of the first letter's bounding box
     */
    public final void drawText(Graphics graphics, String str, int x, int y) {
        // Get the text length
        int len = str.toUpperCase().length();
        
        // Glyphs are looked up in upper case
        str = str.toUpperCase();
        
        int charidx, offset=0, i=0;
        // Display each character of text
        for (i = 0; i < len; i++) {
            
        charidx = charIndex(str.charAt(i));
            
            // Draw the symbol from the font
            this.drawCell(graphics, charidx, x + offset, y);
            
            // Shift by width of the character just drawn; grid cells all share one width
            offset += this.gridMode ? this.cellWidth : this.glyphTable[charidx][2] + 128;
        }        
    }
    
    /**
     * Return the pixel display width of a string, no image needed
     */
    public final int textWidth(String str) {
        // Get text length
        int len = str.toUpperCase().length(), width=0, i=0, charidx;
        // Glyphs are looked up in upper case
        str = str.toUpperCase();
        
        // Determine the width of the displayed text
        for (i = 0; i < len; i++) {
            
            charidx = charIndex(str.charAt(i));
        
            // Width of the character
            width += this.gridMode ? this.cellWidth : this.glyphTable[charidx][2] + 128; 
        }
        
        return width;
    }
}
