/*
 * Holds a visible flag, text and id; when visible, draws the text plus a suffix in the owner's
 * font, centred on x with its top at y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Label {

	public boolean visible;

	public String text;

	public int id;

	private final GameScreen owner;

	public Label(GameScreen owner, String text, int id) {
		this.owner = owner;
		this.visible = true;
		this.text = text;
		this.id = id;
	}

	public final void draw(Graphics g, int x, int y, String suffix) {
		if (this.visible) {
			this.owner.font.drawString(this.text + suffix, x, y, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
