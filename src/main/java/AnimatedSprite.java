import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet cut into frames (columns) and rows. A def names a line of the sprite definitions
 * resource: frame width, frame height and frame count.
 */
final class AnimatedSprite {
	int frame;
	int frameWidth;
	int frameHeight;
	int frameCount;
	int frameDelay;
	int baseFrame;
	int lastFrame;
	int loopsLeft;
	int step = 1;
	long lastTime = -1L;
	private Image image;

	AnimatedSprite(Image image, int def) {
		this.image = image;
		if(Game.loadedSprites == null) {
			String[] lines = Game.readLines("/sprites.txt");
			Game.loadedSprites = new int[lines.length][];
			for(int i = 0; i < lines.length; i++)
				if(lines[i].length() > 0) {
					int first = lines[i].indexOf(' ');
					int second = lines[i].indexOf(' ', first + 1);
					Game.loadedSprites[i] = new int[] {Integer.parseInt(lines[i].substring(0, first)), Integer.parseInt(lines[i].substring(first + 1, second)), Integer.parseInt(lines[i].substring(second + 1))};
				}
		}
		frameWidth = Game.loadedSprites[def][0];
		frameHeight = Game.loadedSprites[def][1];
		frameCount = Game.loadedSprites[def][2];
		lastFrame = frameCount - 1;
	}

	AnimatedSprite(int imageIndex, int def, int group) {
		this(Game.loadImage(imageIndex, group), def);
	}

	// Moves the frame by step every frameDelay ms. Passing lastFrame returns to baseFrame and ends a
	// loop; the last of loopsLeft loops stops the sprite.
	final void update(long now) {
		if(lastTime < 0L) {
			lastTime = now;
			return;
		}
		if(now - lastTime < frameDelay)
			return;
		lastTime = now;
		frame += step;
		if(frame > lastFrame) {
			frame = baseFrame;
			if(loopsLeft > 0 && --loopsLeft == 0)
				step = 0;
		}
	}

	final void draw(Graphics g, int x, int y, int frame, int row, int anchor) {
		g.drawRegion(image, frame * frameWidth, row * frameHeight, frameWidth, frameHeight, 0, x, y, anchor);
	}
}
