package braveza;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Encapsulation of a set of textures. 
 */
public class Textures {
	
	/** Dimensions of all textures. */
	protected int xsize, ysize;
	
	protected BufferedImage[] textures;

	/**
	 * Create set of textures.
	 * @param xsize dimension in pixels
	 * @param ysize dimension in pixels
	 * @param n number of textures
	 */
	public Textures(int xsize, int ysize, int n) {
		this.xsize = xsize;
		this.ysize = ysize;
		textures = new BufferedImage[n];
		for (int i = 0; i < textures.length; i++) {
			// TYPE_INT_RGB stores no alpha, so setPixel drops the color's alpha.
			textures[i] = new BufferedImage(xsize, ysize, BufferedImage.TYPE_INT_RGB);
		}
	}

	public int getNumberOfTextures() {
		return textures.length;
	}

	public void setPixel(int index, int x, int y, Color color) {
		// An index or coordinate out of range throws.
		textures[index].setRGB(x, y, color.getRGB());
	}
	
	public BufferedImage getTexture(int index) {
		return textures[index];
	}
}
