/*
 * Part of the backend stand-in for the app's server (see Backend): the pictures it serves, drawn
 * here as plain placeholders (one solid shape each, no real art), the placeholder map of a
 * point and the QR code of a coupon (zxing).
 */
package com.zensatro.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Pictures {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** A plain rectangle of one colour, e.g. "#1F6F78". */
	static byte[] solid(int width, int height, String colour) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(colour));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return png(image);
	}

	/** A placeholder map centred on the point: grid lines that move with it, a red marker in the middle. */
	static byte[] map(double latitude, double longitude) {
		int width = 320, height = 200, cell = 40;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xDDE8C8));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		int dx = (int) Math.floorMod(Math.round(longitude * 1000), (long) cell);
		int dy = (int) Math.floorMod(Math.round(latitude * 1000), (long) cell);
		for (int x = dx; x < width; x += cell) g.fillRect(x, 0, 3, height);
		for (int y = dy; y < height; y += cell) g.fillRect(0, y, width, 3);
		g.setColor(new Color(0xD03030));
		g.fillOval(width / 2 - 8, height / 2 - 8, 16, 16);
		g.dispose();
		return png(image);
	}

	/** The QR code of the text, black on white. */
	static byte[] qr(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "PNG", out);
			return out.toByteArray();
		} catch (WriterException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
