/*
 * Feeds ElinkCan messages built from CAN frames and collects the screen items it posts to the main
 * looper, checking that an item spread over several frames is posted once, when it is whole. Text,
 * number input and text input items are covered, including UTF-8 characters and a frame that
 * arrives after an item is done.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ElinkCanTest {

	private final ArrayList<ScreenItem> items = new ArrayList<ScreenItem>();
	/**
	 * Each message the handler gets carries one ScreenItem; frames idles the looper so the items
	 * are collected before the asserts.
	 */
	private final ElinkCan elinkCan = new ElinkCan(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			items.add((ScreenItem) msg.obj);
		}
	});

	/** One 0x600 message with a 0x301 slot per frame. */
	private void frames(int[]... frames) {
		LFWMessage message = new LFWMessage(0x600, 244, 245, 16 * frames.length);
		for (int f = 0; f < frames.length; f++) {
			// Each frame takes 16 bytes: the slot id at offset 0, up to eight data bytes from
			// offset 4, and the value 8 at offset 12.
			Util.convertToByte32(message.pcData, 16 * f, 0x301);
			for (int i = 0; i < frames[f].length; i++)
				message.pcData[16 * f + 4 + i] = (byte) frames[f][i];
			message.pcData[16 * f + 12] = 8;
		}
		elinkCan.processMessage(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textSpanningFramesIsSentOnceWithMultiByteCharactersCounted() {
		// The first frame sets y 20, x 10 and font 1; the next two carry the text, with é as the
		// UTF-8 bytes C3 A9.
		frames(new int[] {3, 0x1e, 20, 10, 1},
				new int[] {3, 0x1f, 'M', 'o', 't', 'e', 'u', 'r'},
				new int[] {3, 0x1f, ' ', 0xC3, 0xA9, 't', 0, 0});
		// The three frames yield a single item.
		assertEquals(1, items.size());
		ScreenItem text = items.get(0);
		assertEquals(1, text.type);
		assertEquals("Moteur ét", text.strData);
		assertEquals(10, text.x);
		assertEquals(20, text.y);
		assertEquals(1, text.font);
	}

	@Test
	public void numberInputIsSentWhenItsTextEnds() {
		// Values are little-endian, so F6 FF FF FF is -10 and E8 03 is 1000; the item is posted at
		// its text frame 0x36.
		frames(new int[] {3, 0x32, 1, 0, 0xF6, 0xFF, 0xFF, 0xFF},
				new int[] {3, 0x33, 25, 0, 0, 0},
				new int[] {3, 0x34, 0xE8, 0x03, 0, 0},
				new int[] {3, 0x35, 'S', 'p', 'e', 'e', 'd', 0},
				new int[] {3, 0x36, 'k', 'm', '/', 'h', 0, 0});
		assertEquals(1, items.size());
		ScreenItem number = items.get(0);
		assertEquals(12, number.type);
		assertEquals(1, number.gDot);
		assertEquals(-10, number.gMin);
		assertEquals(25, number.gInitial);
		assertEquals(1000, number.gMax);
		assertEquals("Speed", number.strTitle);
		assertEquals("km/h", number.strText);
	}

	@Test
	public void textInputIsSentByItsInitialValueWithMultiByteCharactersAndLaterTitleFramesAreIgnored() {
		// 0x28 sets a maximum of 8 characters, 0x29 the title, 0x2a the text and 0x2b the initial
		// value, which posts the item; the later 0x29 changes nothing.
		frames(new int[] {3, 0x28, 8},
				new int[] {3, 0x29, 'N', 0xC3, 0xA4, 'm', 'e', 0},
				new int[] {3, 0x2a, 'Y', 0xC3, 0xB6, 'u', 'r', 0},
				new int[] {3, 0x2b, 'B', 0xC3, 0xB6, 'b', 0, 0},
				new int[] {3, 0x29, 'L', 'a', 't', 'e', 0, 0});
		assertEquals(1, items.size());
		ScreenItem input = items.get(0);
		assertEquals(11, input.type);
		assertEquals(8, input.tMaxChars);
		assertEquals("N\u00e4me", input.strTitle);
		assertEquals("Y\u00f6ur", input.strText);
		assertEquals("B\u00f6b", input.strInitial);
	}
}
