import a.SpriteList;
import a.SaveFile;
import b.TileMap;
import d.ListMenu;
import f.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas	implements Runnable {

	private static TileMap tileMap;	
	
	private static StringBuffer [] text = new StringBuffer[19];

	private int screen;		

	private static int bestScore;
	//GUI
	private static Image [] images;	
	
	static SpriteList particles;
	private static SpriteList actors;
	private static SpriteList bullets;
		
	private static boolean musicOn = true;
	private static int soundVolume = 60;
	
	private static boolean musicEnabled = true;

	private static String playerName;
	
	private static int [] scores;
	private static String [] names;
	private static boolean [] achievements = new boolean[7];

	private static int level2;

	public static void enter(){
		GameCanvas.init();
		clearCaches();
	}	

	private static void clearCaches(){
		tileMap = null;
		actors.clear();
		bullets.clear();
		particles.clear();		
		System.gc();
	}	

	// the x argument is ignored: the text is always centred horizontally
	private static void drawCentered( String text, int x, int y ){
		x = ( GameCanvas.width >> 1 ) - ( GameCanvas.font.stringWidth( text ) >> 1 );
		
		GameCanvas.graphics.setClip( 0, 0, GameCanvas.width, GameCanvas.height );
		GameCanvas.graphics.drawString( text, x, y, Graphics.TOP|Graphics.LEFT );
	}

	private static void loadSettings() {
		SaveFile s;
		int i;
		s = new SaveFile( "tcopdb" );
		try {
			if ( s.load() ) {
				bestScore = s.in.readInt();
				for( i = 0; i < 5; ++i ) {
					scores[ i ] = s.in.readInt();
					names[ i ] = s.in.readUTF().toLowerCase();
				}
				playerName = s.in.readUTF();
				musicOn = s.in.readBoolean();
				soundVolume = s.in.readInt();
				musicEnabled = s.in.readBoolean();
				level2 = s.in.readInt();
				// A negative stored value is reset to 1, the same starting value the defaults use.
				if( level2 < 0 ) {
					level2 = 1;
				}
				// Indices are read from 6 down to 0, the same order saveSettings writes them.
				for( i = 7; --i >= 0; ) {
					achievements[ i ] = s.in.readBoolean();
				}
				s.close();
			} else {
				s.close();
				bestScore = 0;
				for( i = 0; i < 5; ++i ) {
					scores[ i ] = 0;
					names[ i ] = "pixel";
				}
				playerName = "";
				level2 = 1;
				for( i = 7; --i >= 0; ) {
					achievements[ i ] = false;
				}
				// On first run the defaults are written straight away, so the next load finds a
				// record.
				saveSettings();
			}
		}
		catch( Exception e ) {
		}
	} // loadSettings()


	/**
	 * The write order here must match loadSettings field for field, because the record holds only
	 * the values with no tags or lengths between them.
	 */
	private static void saveSettings() {
		SaveFile s;
		int i;
	
		s = new SaveFile( "tcopdb" );
		try {
			s.out.writeInt( bestScore );
			for( i = 0; i < 5; ++i ) {
				s.out.writeInt( scores[ i ] );
				s.out.writeUTF( names[ i ] );
			}
			s.out.writeUTF( playerName );
			s.out.writeBoolean( musicOn );
			s.out.writeInt( soundVolume );
			s.out.writeBoolean( musicEnabled );
			s.out.writeInt( level2 );
			for( i = 7; --i >= 0; ) {
				s.out.writeBoolean( achievements[ i ] );
			}			
			try {
				byte [] b = s.bytes.toByteArray();
				RecordStore rs = RecordStore.openRecordStore( s.name, false );
				// This replaces record 1 of an existing store. If the store or that record does
				// not exist yet, the exception falls through to the block below.
				rs.setRecord( 1, b, 0, b.length );
				rs.closeRecordStore();
			}
			catch( Exception e ) {
				// no existing record yet: create the store and add it
				try {
					byte [] b = s.bytes.toByteArray();
					RecordStore rs = RecordStore.openRecordStore( s.name, true );
					// The first record added to a new store gets id 1, so later saves can reach it
					// with setRecord(1, ...).
					rs.addRecord( b, 0, b.length );
					rs.closeRecordStore();
				}
				catch( Exception ee ) {
				}
			}
			finally {
				try {
					s.out.close();
					s.bytes.close();
				}
				catch( Exception e ) { }
			}
		}
		catch( Exception e ) {
		}
	} // saveSettings()

	private void showScreen() {
		GameCanvas.setDelay( 300 );
		buildMenu();
		ListMenu.setBounds( 0, 64, GameCanvas.width, GameCanvas.height - ( 64 + GameCanvas.font.getHeight() ) );
		images[0] = GameCanvas.loader.load( "/p31" );
		GameCanvas.setDelay( 0 );
		setTrack(0, false);
		GameCanvas.state = 1;
		System.gc();
	} // showScreen()

	private void buildMenu() {
		ListMenu.clear();
		switch( screen ) {
		case 0:
			for( int i = 1; i < 6; ++i ) {
				ListMenu.add( new StringBuffer( text( "/mnu", i ) ), 0 );
			}
		break;
		case 1:
			ListMenu.add( new StringBuffer( text( "/mnu", 8 ) ), 0 );
			// Each item gets a new buffer, so the menu entries never share one.
			text[0] = new StringBuffer( text( "/mnu", 9 ) );
			if( musicEnabled ) {
				text[0].append( text( "/loc", 9 ) );
			} else {
				text[0].append( text( "/loc", 10 ) );
			}
			ListMenu.add( text[0], 0 );
			text[0] = new StringBuffer( text( "/mnu", 10 ) );
			if( musicOn ) {
				text[0].append( text( "/loc", 9 ) );
			} else {
				text[0].append( text( "/loc", 10 ) );
			}
			ListMenu.add( text[0], 0 );
			text[0] = new StringBuffer( text( "/mnu", 12 ) );
			// Only 20, 40, 60 and 100 get bars, one to four of them. For example, 60 gives "|||",
			// and any other value appends nothing.
			switch( soundVolume ) {
				case 20:
					text[0].append( "|" );
				break;
				case 40:
					text[0].append( "||" );
				break;
				case 60:
					text[0].append( "|||" );
				break;
				case 100:
					text[0].append( "||||" );
				break;
			}
			ListMenu.add( text[0], 0 );
			ListMenu.add( new StringBuffer( text( "/loc", 1 ) ), 0 );
		break;
		}
		GameCanvas.redraw = true;
	} // buildMenu()
	
} // GameScreen
