import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Texts and fonts, read from /language and /res.dat by the game's own loaders. */
public class ResourcesTest
{
	@BeforeClass
	public static void toMenu() throws Exception
	{
		StartTest.startGame();
		// Phase 2 is the menu, and texts and fonts are loaded by then.
		assertTrue( Play.phaseIs( 2 ) );
	}

	@Test
	public void textsOfEachLanguage() throws Exception
	{
		assertEquals( "Play", StartTest.call( "Engine", "getText", 17 ) );
		assertEquals( "English", StartTest.call( "Engine", "getText", 0 ) );

		// Loads language 1, and the finally puts language 0 back so later tests read English.
		StartTest.call( "Engine", "loadLanguage", "/language", null, 1 );
		try {
			assertEquals( "Spielen", StartTest.call( "Engine", "getText", 17 ) );
			assertArrayEquals( new String[] { "en", "de" }, (String[]) Play.get( "Engine", "languageCodes" ) );
		} finally {
			StartTest.call( "Engine", "loadLanguage", "/language", null, 0 );
		}
		assertEquals( "Play", StartTest.call( "Engine", "getText", 17 ) );
	}

	@Test
	public void fontWidthsAddUp() throws Exception
	{
		Object[] fonts = (Object[]) Play.get( "MainScreen", "imageBanks" );
		int[] play = new int[ fonts.length ];
		for ( int i = 0; i < fonts.length; i++ ) {
			assertNotNull( "font " + i, fonts[ i ] );
			play[ i ] = width( fonts[ i ], "Play" );
			assertTrue( "font " + i, play[ i ] > 0 );
			// a text is as wide as its parts plus the one gap between them
			int gap = width( fonts[ i ], "PP" ) - 2 * width( fonts[ i ], "P" );
			assertEquals( 2 * play[ i ] + gap, width( fonts[ i ], "PlayPlay" ) );
			assertEquals( 0, width( fonts[ i ], "" ) );
		}
		// the big menu font (3) is wider than the small game font (0)
		assertTrue( play[ 3 ] > play[ 0 ] );
	}

	@Test
	public void drawnTextKeepsTheClipAndSkipsWhatItCannotDraw() throws Exception
	{
		Object font = ( (Object[]) Play.get( "MainScreen", "imageBanks" ) )[ 0 ];
		// Image is loaded through the game's loader so that its Graphics matches the font's method
		// parameters.
		Object image = StartTest.gameClass( "javax.microedition.lcdui.Image" ).getMethod( "createImage", int.class, int.class ).invoke( null, 100, 100 );
		Object g = image.getClass().getMethod( "getGraphics" ).invoke( image );

		// wrapped text is clipped to its box while it is drawn; the caller's clip is back afterwards
		invoke( font, "drawWrapped", g, "Play Play Play", 50, 10, 40, 3 );
		assertEquals( 100, g.getClass().getMethod( "getClipWidth" ).invoke( g ) );
		assertEquals( 100, g.getClass().getMethod( "getClipHeight" ).invoke( g ) );

		// a line break and a character missing from the font (encoded 0) draw nothing
		Object text = font.getClass().getMethod( "encode", String.class ).invoke( font, "P\nP\u20ac" );
		// The characters start at byte 4, so byte 4 + 3 is the last character, the one the font
		// lacks.
		assertEquals( 0, ( (byte[]) text )[ 4 + 3 ] );
		invoke( font, "drawWithOffsets", g, text, 50, 10, 17, null, 0, 0 );
	}

	private static Object invoke( Object target, String name, Object... args ) throws Exception
	{
		for ( java.lang.reflect.Method m : target.getClass().getMethods() )
			if ( m.getName().equals( name ) && m.getParameterTypes().length == args.length ) return m.invoke( target, args );
		throw new NoSuchMethodException( name );
	}

	private static int width( Object font, String text ) throws Exception
	{
		Object encoded = font.getClass().getMethod( "encode", String.class ).invoke( font, text );
		return (Integer) font.getClass().getMethod( "textWidth", byte[].class ).invoke( font, encoded );
	}
}
