/*
 * Stand-in for the Siemens phone API's ExtendedImage: 1-bit drawing on a mutable Image and a blit
 * straight to the phone's screen, outside any paint(). In MicroEmulator that screen is the device
 * display's image, counted from the canvas's top-left corner.
 */
package com.siemens.mp.game;

import java.awt.Frame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage {
	private final Image image;

	public ExtendedImage(Image image) {
		this.image = image;
	}

	/** Fills the image: 0 white, else black. */
	public void clear(byte color) {
		Graphics g = image.getGraphics();
		g.setColor(color == 0 ? 0xffffff : 0x000000);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/** Draws a 1-bit bitmap, rows of (width+7)/8 bytes, high bit leftmost, set bits black. */
	public void setPixels(byte[] pixels, int x, int y, int width, int height) {
		Graphics g = image.getGraphics();
		int rowBytes = (width + 7) / 8;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				boolean set = (pixels[row * rowBytes + col / 8] & (0x80 >> (col % 8))) != 0;
				g.setColor(set ? 0x000000 : 0xffffff);
				g.fillRect(x + col, y + row, 1, 1);
			}
		}
	}

	public void blitToScreen(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		MutableImage screen = display.getDisplayImage();
		if (screen == null)
			return;
		Rectangle canvas = display.getDisplayPaintable();
		synchronized (screen) {
			screen.getGraphics().drawImage(image, canvas.x + x, canvas.y + y, Graphics.TOP | Graphics.LEFT);
		}
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			frames[i].repaint();
	}
}
