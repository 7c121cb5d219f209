package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A line of text drawn with the owner's font, skipped entirely when not visible.
 */
public final class Label {

	public boolean visible;

	public String text;

	public int id;

	private final GameScreen owner;

	public Label(GameScreen owner, String text, int id) {
		this.owner = owner;
		this.visible = true;
		this.text = "";
		this.text = text;
		this.id = id;
	}

	public final void draw(Graphics g, int n, int n2, String s) {
		if (this.visible) {
			// Anchor 17 is HCENTER|TOP, so n is the centre x of the text.
			this.owner.font.drawString(new StringBuffer().append(this.text).append(s).toString(), n, n2, 17);
		}
	}
}
