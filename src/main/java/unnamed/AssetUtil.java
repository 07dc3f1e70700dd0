package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.util.encoders.Hex;

/**
 * Texts, the bitmap font, the stored settings and small helpers.
 * A text is a byte array of glyph codes: the code of a character is its index in the font's
 * character line, and -2 is a line break.
 */
public final class AssetUtil{
	/** Number of texts in each language */
	private static final int TEXT_COUNT=74;

	/** Message shown on the current screen, its wrapped lines and their scroll position */
	public static byte[] messageText;
	public static int[] messageLines;
	public static int messageScroll=0;

	public static int language=0;
	public static Image fontImage;

	/** Texts of every language, by language and id */
	private static byte[][][] strings;
	/** Characters of the glyph codes, and the glyph widths */
	private static String chars;
	private static int[] widths;
	/** Size of a glyph cell in the font image, which holds 16 cells in a row */
	private static int cellWidth, cellHeight;

	private static final Random random=new Random();

	/**
	 * Reads the font metrics: the cell size, the characters in glyph code order and their widths
	 */
	public static void loadFont(final String name){
		try{
			final String[] lines=readLines(name);
			// The first line holds the cell width and height separated by one space, e.g. "12 16".
			cellWidth=Integer.parseInt(lines[0].substring(0,lines[0].indexOf(' ')));
			cellHeight=Integer.parseInt(lines[0].substring(lines[0].indexOf(' ')+1));
			chars=lines[1];
			widths=new int[chars.length()];
			// A space is appended so the last width also ends at a space. The third line needs one
			// width per character of the second line.
			String w=lines[2]+" ";
			for(int i=0;i<widths.length;i++){
				widths[i]=Integer.parseInt(w.substring(0,w.indexOf(' ')));
				w=w.substring(w.indexOf(' ')+1);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the texts of all languages: TEXT_COUNT lines each, '|' marks a line break
	 */
	public static void loadStrings(final String name){
		try{
			final String[] lines=readLines(name);
			// Only whole blocks of TEXT_COUNT lines count, so a trailing partial block is ignored;
			// e.g. 150 lines give 2 languages.
			GameMenu.languageCount=lines.length/TEXT_COUNT;
			strings=new byte[GameMenu.languageCount][TEXT_COUNT][];
			for(int i=0;i<GameMenu.languageCount*TEXT_COUNT;i++){
				strings[i/TEXT_COUNT][i%TEXT_COUNT]=toText(lines[i].replace('|','\n'));
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	private static String[] readLines(final String name) throws IOException{
		final InputStream in=AssetUtil.class.getResourceAsStream(BundleManager.rewriteResource("/"+name));
		if(in==null)throw new IOException("no resource "+name);
		final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		int b;
		while((b=in.read())!=-1){
			bytes.write(b);
		}
		in.close();
		String text=new String(bytes.toByteArray(),"UTF-8");
		final Vector lines=new Vector();
		// Splits at '\n'. A trailing newline adds no empty last line, an empty resource gives no
		// lines, and a '\r' stays in its line.
		while(text.length()>0){
			int end=text.indexOf('\n');
			if(end==-1)end=text.length();
			lines.addElement(text.substring(0,end));
			text=text.substring(Math.min(end+1,text.length()));
		}
		final String[] result=new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Text by id in the current language. Ids below -1 are live values: -10 password, -11 phone,
	 * -12 login, -13 the server request's response, -14 the server's error text.
	 */
	public static byte[] getText(final int id){
		switch(id){
			case -10: return toText(GameMenu.password);
			case -11: return toText(GameMenu.phoneNumber);
			case -12: return toText(GameMenu.login);
			case -13: return toText(ServerRequest.getResponse());
			case -14: return toText(GameMenu.errorText);
		}
		return strings[language][id];
	}

	/** Glyph codes of a string; characters the font lacks become spaces */
	public static byte[] toText(final String s){
		// Characters are looked up in upper case. A '\n' always becomes -2, whatever the character
		// line holds.
		final String upper=s.toUpperCase();
		final byte[] text=new byte[upper.length()];
		for(int i=0;i<text.length;i++){
			final char c=upper.charAt(i);
			final int code=chars.indexOf(c);
			// Codes are stored as bytes, so only the first 128 characters of the font can be used.
			// Higher indexes turn negative and draw nothing.
			text[i]=(byte)(c=='\n'?-2:code==-1?chars.indexOf(' '):code);
		}
		return text;
	}

	public static String textToString(final byte[] text){
		final StringBuffer s=new StringBuffer();
		for(int i=0;i<text.length;i++){
			s.append(text[i]==-2?'\n':chars.charAt(text[i]));
		}
		return s.toString();
	}

	/** A request's form value: letters, digits and "-_.*" stay, every other byte of its UTF-8 form becomes %XX */
	public static String urlEncode(final String s) throws IOException{
		final byte[] bytes=s.getBytes("UTF-8");
		final StringBuffer encoded=new StringBuffer();
		for(int i=0;i<bytes.length;i++){
			final int b=bytes[i]&0xFF;
			// The byte is compared as 0..255, so every byte of a non-ASCII character is encoded;
			// e.g. "é" gives "%C3%A9" and a space gives "%20".
			if((b>='a'&&b<='z')||(b>='A'&&b<='Z')||(b>='0'&&b<='9')||"-_.*".indexOf(b)!=-1){
				encoded.append((char)b);
			}else{
				encoded.append('%').append(Hex.toHexString(bytes,i,1).toUpperCase());
			}
		}
		return encoded.toString();
	}

	/**
	 * Joins two texts: the first length glyphs of a, gap spaces, then b from index from
	 */
	public static byte[] concat(final byte[] a,final byte[] b,final int length,final int from,final int gap){
		// length must not exceed a.length and from must not exceed b.length. E.g. a of 5, length
		// 3, gap 2, b of 4, from 1 gives 3+2+3=8 glyphs.
		final byte[] text=new byte[length+gap+b.length-from];
		System.arraycopy(a,0,text,0,length);
		for(int i=0;i<gap;i++){
			text[length+i]=(byte)chars.indexOf(' ');
		}
		System.arraycopy(b,from,text,length+gap,b.length-from);
		return text;
	}

	/** Joins two texts with a separator glyph between them */
	public static byte[] appendText(final byte[] a,final byte[] b,final byte separator){
		final byte[] text=new byte[a.length+1+b.length];
		System.arraycopy(a,0,text,0,a.length);
		text[a.length]=separator;
		System.arraycopy(b,0,text,a.length+1,b.length);
		return text;
	}

	public static byte[] appendTextById(final byte[] a,final int id,final byte separator){
		return appendText(a,getText(id),separator);
	}

	public static byte[] numberText(final int n){
		return toText(String.valueOf(n));
	}

	/** Width of the glyphs from index from up to index to */
	public static int textWidth(final byte[] text,final int from,final int to){
		int width=0;
		for(int i=from;i<to;i++){
			// Line breaks (-2) take no width.
			if(text[i]>=0)width+=widths[text[i]];
		}
		return width;
	}

	/**
	 * Splits a text into lines no wider than width, at spaces where possible and at every line
	 * break. Returns the start and end index of each line, in pairs.
	 */
	public static int[] wrapText(final byte[] text,final int width){
		final int space=chars.indexOf(' ');
		// Every glyph ends at most one line, plus the final line, and each line takes two entries,
		// so this bound always holds.
		final int[] lines=new int[text.length*2+2];
		int count=0, start=0, lastSpace=-1, lineWidth=0;
		for(int i=0;i<text.length;i++){
			if(text[i]==-2){
				lines[count++]=start;
				lines[count++]=i;
				start=i+1;
				lastSpace=-1;
				lineWidth=0;
				continue;
			}
			if(text[i]==space)lastSpace=i;
			lineWidth+=widths[text[i]];
			// i>start keeps at least one glyph on a line, so a glyph wider than width still gets a
			// line of its own.
			if(lineWidth>width&&i>start){
				// break after the last space of the line, or before this glyph if there is none
				final int end=lastSpace>start?lastSpace:i;
				lines[count++]=start;
				lines[count++]=end;
				// The space at the break is dropped; without one, this glyph starts the next line.
				start=lastSpace>start?lastSpace+1:i;
				lastSpace=-1;
				// E.g. width 20, glyphs 5 wide, "AB CDE": at D the width is 25, so the line is
				// 0..2, and C and D carry over with width 10.
				lineWidth=textWidth(text,start,i+1);
			}
		}
		// The last line is always added, so an empty text gives {0,0} and a text ending in a break
		// gets an empty last line.
		lines[count++]=start;
		lines[count++]=text.length;
		final int[] result=new int[count];
		System.arraycopy(lines,0,result,0,count);
		return result;
	}

	public static int[] wrapTextId(final int id,final int width){
		return wrapText(getText(id),width);
	}

	/**
	 * Draws one glyph. Anchor bits: 1 centres and 2 right-aligns horizontally, 4 centres and 8
	 * bottom-aligns vertically; clip is {left, top, right, bottom}.
	 * @return width of the glyph
	 */
	public static int drawChar(final Graphics g,final int code,int x,int y,final int anchor,final int[] clip){
		if(code<0)return 0;
		final int width=widths[code];
		// If both bits 1 and 2 are set, bit 1 wins.
		if((anchor&1)!=0)x-=width/2;
		else if((anchor&2)!=0)x-=width;
		if((anchor&4)!=0)y-=cellHeight/2;
		else if((anchor&8)!=0)y-=cellHeight;
		// The clip is reset for each glyph, then narrowed to its cell so that only that cell of
		// the font image shows.
		g.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
		g.clipRect(x,y,width,cellHeight);
		// Code c sits at column c%16, row c/16; e.g. code 35 is drawn with the image shifted 3
		// cells left and 2 up.
		g.drawImage(fontImage,x-code%16*cellWidth,y-code/16*cellHeight,Graphics.TOP|Graphics.LEFT);
		return width;
	}

	/** Draws a text on one line, spacing pixels between glyphs; anchor as in drawChar */
	public static void drawText(final Graphics g,final byte[] text,final int x,final int y,final int anchor,final int[] clip,final int spacing){
		drawText(g,text,0,text.length,x,y,anchor,clip,spacing);
	}

	/** Draws the glyphs from index from up to index to on one line */
	private static void drawText(final Graphics g,final byte[] text,final int from,final int to,int x,final int y,final int anchor,final int[] clip,final int spacing){
		// n glyphs get n-1 gaps. The line is aligned once here, so each glyph gets only the
		// vertical anchor bits.
		final int width=textWidth(text,from,to)+spacing*(to-from-1);
		if((anchor&1)!=0)x-=width/2;
		else if((anchor&2)!=0)x-=width;
		for(int i=from;i<to;i++){
			x+=drawChar(g,text[i],x,y,anchor&12,clip)+spacing;
		}
	}

	public static void drawTextById(final Graphics g,final int id,final int x,final int y,final int anchor,final int[] clip){
		drawText(g,getText(id),x,y,anchor,clip,0);
	}

	/** Draws text id of language entry */
	public static void drawListEntry(final Graphics g,final int id,final int x,final int y,final int anchor,final int[] clip,final int entry){
		// The text is read from language entry rather than the current language.
		drawText(g,strings[entry][id],x,y,anchor,clip,0);
	}

	/** Draws a number right-aligned at x, its top at y, and returns its width */
	public static int drawNumber(final Graphics g,final int n,final int x,final int y){
		final byte[] text=numberText(n);
		drawText(g,text,x,y,2,RaceController.screenRect,0);
		return textWidth(text,0,text.length);
	}

	/**
	 * Draws wrapped lines inside clip, horizontally by anchor. Lines that fit are centred
	 * vertically; taller ones scroll up a pixel a frame, rest at the end and start again.
	 * @return the new scroll position
	 */
	public static int drawWrapped(final Graphics g,final byte[] text,final int[] lines,int scroll,final int[] clip,final int anchor,final int spacing,final int lineSpacing){
		final int lineHeight=cellHeight+2+lineSpacing;
		// lines.length/2 is the line count. E.g. 5 lines of 16 in a 60-pixel clip overflow by 20:
		// the text scrolls 20 frames, then rests until scroll passes 68.
		final int overflow=lines.length/2*lineHeight-(clip[3]-clip[1]);
		int y;
		if(overflow<=0){
			// A negative overflow moves the text down by half the free space; e.g. 2 lines of 16
			// in 60 start 14 lower.
			y=clip[1]-overflow/2;
			scroll=0;
		}else{
			y=clip[1]-Math.min(scroll,overflow);
			scroll=scroll>overflow+3*lineHeight?0:scroll+1;
		}
		// x is the clip's centre, right edge or left edge, matching the horizontal anchor.
		final int x=(anchor&1)!=0?(clip[0]+clip[2])/2:(anchor&2)!=0?clip[2]:clip[0];
		for(int i=0;i<lines.length;i+=2,y+=lineHeight){
			drawText(g,text,lines[i],lines[i+1],x,y,anchor&3,clip,spacing);
		}
		return scroll;
	}

	public static int getSoftKeyBarHeight(){
		return cellHeight+4;
	}

	public static void resetMessage(){
		messageScroll=0;
	}

	/**
	 * Stores the settings: language, volume, the options toggle, the unlocked cars and the account
	 */
	public static void saveSettings(){
		try{
			final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			final DataOutputStream out=new DataOutputStream(bytes);
			// loadSettings reads the fields in this same order. Language, volume and the mask are
			// kept as signed bytes, so they come back intact only within -128..127.
			out.writeByte(language);
			out.writeByte(GameMenu.volume);
			out.writeBoolean(GameMenu.optionFlag);
			out.writeByte(RaceController.unlockedMask);
			out.writeBoolean(GameMenu.loggedIn);
			out.writeBoolean(GameMenu.authorized);
			out.writeUTF(GameMenu.login);
			out.writeUTF(GameMenu.phoneNumber);
			out.writeUTF(GameMenu.password);
			final byte[] data=bytes.toByteArray();
			final RecordStore store=RecordStore.openRecordStore("settings",true);
			// The settings live in a single record, and the first record added to a store gets id
			// 1.
			if(store.getNumRecords()==0){
				store.addRecord(data,0,data.length);
			}else store.setRecord(1,data,0,data.length);
			store.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** Reads back what saveSettings stored, and puts the language list cursor on the language */
	public static void loadSettings(){
		try{
			final RecordStore store=RecordStore.openRecordStore("settings",true);
			// With no record the current values stay. A read that fails partway keeps the fields
			// already read.
			if(store.getNumRecords()>0){
				final DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				language=in.readByte();
				GameMenu.volume=in.readByte();
				GameMenu.optionFlag=in.readBoolean();
				RaceController.unlockedMask=in.readByte();
				GameMenu.loggedIn=in.readBoolean();
				GameMenu.authorized=in.readBoolean();
				GameMenu.login=in.readUTF();
				GameMenu.phoneNumber=in.readUTF();
				GameMenu.password=in.readUTF();
			}
			store.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
		}
		// This runs even when nothing was read. With showFirstEntry off the cursor is one less,
		// e.g. language 2 gives cursor 1.
		GameMenu.cursor=language-(GameSettings.showFirstEntry?0:1);
	}

	/** The World of a model file */
	public static World loadWorld(final String name){
		try{
			// Gives the first World among the loaded objects, or null if there is none or loading
			// fails.
			final Object3D[] objects=Loader.load(BundleManager.rewriteResource(name));
			for(int i=0;i<objects.length;i++){
				if(objects[i] instanceof World)return (World)objects[i];
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}

	/** A random number from 0 to n-1 */
	public static int randomInt(final int n){
		// n must be positive.
		return random.nextInt(n);
	}

	public static boolean isZero(final float value){
		// Values within 0.0001 of zero count as zero.
		return Math.abs(value)<0.0001f;
	}

	public static float absValue(final float value){
		return Math.abs(value);
	}
}
