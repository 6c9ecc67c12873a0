/*
 * Runs a MIDlet whose main canvas shows a photo background under user-set title, scroll text and
 * effect settings, with menu commands that switch to forms for editing settings, changing the
 * photo, viewing info, opening a download page and sending. The settings live in static fields
 * shared with the canvas class. They are saved as seven records in one RMS store, and the photo
 * bytes go in a second store, both read back at construction. Sending runs on a new thread:
 * uploadJms posts the photo as a multipart body with the settings in the query string. Only when
 * the server answers OK does prepareSms add a phone field, whose command sends an SMS carrying a
 * link built from the same random id.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class JMS_Snow extends MIDlet implements CommandListener {
	// Application
   	Display display;      		
    /**
     * Home screen; the Back and Ok handlers call SnowScreen.reset() and then show it again.
     */
    SnowScreen canvas;    
    Command backCommand;
    Command okCommand;
    Command exitCommand;
    Command sendCommand;
    Command editCommand;
    Command infoCommand;
    Command downloadCommand;
    Command changePhotoCommand;
    /**
     * Each form gets its own Ok and Back Command objects because every listener matches commands
     * by identity (c == ...), so a handler reacts only to the commands of its own form.
     */
    Command loadPhotoOkCommand;
    Command loadPhotoBackCommand;
    Command downloadOkCommand;
    Command downloadBackCommand;
    Command infoBackCommand;
    static TextField photoUrlField;
    // Camera
    private Player player;
    static VideoControl videoControl;
    /**
     * JPEG bytes of the captured or stored photo, or null for the bundled default. uploadJms posts
     * these bytes and savePhoto stores them as record 1 of picStoreName.
     */
    static byte[] photoData = null;
    /**
     * uploadJms sends this value as the ti parameter and refuses to upload while it is 0.
     */
    static int photoStatus; // 0: none, 1: captured photo, 3: loaded photo
    Random random = new Random();
    /**
     * Filled from a resource in startApp and appended as is to the download and upload URLs.
     */
    static StringBuffer referrer;
    // Error
    String errorTitle = "Error";
    private Form errorForm;
    // Common
    String jmsFolder = "04";
    String appName = "JMS Snow";
    String paramStoreName = appName + "PAR";
    /**
     * Derived names: paramStoreName is "JMS SnowPAR" and picStoreName is "JMS SnowPARPIC".
     */
    String picStoreName = paramStoreName + "PIC";
    RecordStore recordStore;
    // Main Form
    static Form mainForm;
    // Alert photo error
    String cameraErrorText = "Sorry your phone does not support the camera capture. To change the photo please select 'Load Photo'.\r\n";
    // Download
    String downloadTitle = "Download";
    String downloadPrompt = "Do you want to connect to frostline.example mobile site to download other cool mobile contents?";
    // Load Photo
    String loadPhotoTitle = "Load Photo";
    String loadPhotoHint = "You can load a photo from a website. Please insert the exact photo URL address (e.g. http://www.yoursite.com/yourpic.jpg). Max 40Kb.";
    // Edit Parameters
    String editTitle = "Edit Parameters:";
    String titleLabel = "Title:";
    String scrollTextLabel = "Scroll Text:";
    String scrollSpeedLabel = "Scroll Text Speed:";
    String scrollColorLabel = "Scroll Text Color:";
    String scrollPositionLabel = "Scroll Text Position:";
    /**
     * These limits cap the edit text fields and size the default buffers in loadParams.
     */
    int titleMaxLength = 20;
    int scrollTextMaxLength = 250;
    Form paramsForm;
    Form downloadForm;
    Form infoForm;
    Form loadPhotoForm;
    /**
     * The static settings below are shared with other classes. Each index field holds a position
     * in the matching options array, so a scrollColorIndex of 1 means "Red".
     */
    static String title;  
    TextField titleField;
    static String scrollText;
    TextField scrollTextField;
    static int scrollSpeedIndex;
    ChoiceGroup scrollSpeedChoice;       
    ChoiceGroup scrollColorChoice;
    static int scrollColorIndex;
    ChoiceGroup scrollPositionChoice;
    static int scrollPositionIndex;
    String[] scrollSpeedOptions = {"1", "2", "3"};
    String[] scrollColorOptions = {"Blue", "Red", "White", "Yellow", "Green"};
    String[] scrollPositionOptions = {"Top", "Middle", "Bottom"};
    String snowSpeedLabel = "Snow Speed:";
    String snowFlakesLabel = "Snow Flakes:";
    ChoiceGroup snowSpeedChoice;
    static int snowSpeedIndex;
    ChoiceGroup snowFlakesChoice;
    static int snowFlakesIndex;
    String[] snowSpeedOptions = {"1", "2", "3"};
    /**
     * Only the selected index is stored and uploaded, never the option text. For example, "150"
     * flakes is saved and sent as 1.
     */
    String[] snowFlakesOptions = {"100", "150", "200"};
    // Info
    String infoTitle = "Info";
    String poweredByText = "Powered by Frostline Media";
    String websiteText = "www.frostline.example";
    String spacerText = " ";
    String infoText = "This application allows you to send a cool JMS (java message). Insert a photo, edit the parameters, " +
    		"insert a scroll text and upload your JMS on our server. " +
    		"The recipient will receive a text message with the link of your JMS. " +
    		"Opening the link he/she can download your JMS. After 2 days, the JMS will be removed from our server and will no longer be available. " +
    		"This application is FREE, but normal carrier charges (WAP, GPRS, and SMS) may apply to text message sent " +
    		"to your friend and to data transfers incurred when you upload the photo.";
    // Other Strings
    String editLabel = "Edit Parameters";
    String sendLabel = "Send JMS";
    String infoLabel = "Info";
    String downloadLabel = "Download";
    String exitLabel = "Exit";
    String okLabel = "Ok";
    String backLabel = "Back";
    String changePhotoLabel = "Change Photo";
    List photoMenu;    
    String[] photoMenuItems = {"Capture Photo", "Load Photo", "Use Default Photo", "Back"};
    // Send SMS
    StringBuffer randomDigits = new StringBuffer("0000000000000");
    /**
     * Ties the uploaded file name to the link in the SMS body, so prepareSms must run after the
     * uploadJms call that set it.
     */
    String jmsId;
    String phoneLabel = null;
    String phoneDefault = null;
    String smsBody = null;
    String smsUrlPrefix = null;
    TextField phoneField = null;
    final Command sendSmsCommand = new Command("Send SMS", Command.OK, 0);
    final Command sendBackCommand = new Command("Back", Command.BACK, 0);
    Form sendForm;
	
	/**
	 * Commands, canvas and forms are created first, then the stored settings and photo are loaded.
	 * loadDefaultPhoto runs before loadPhoto so that a stored photo, when present, replaces the
	 * default background.
	 */
	public JMS_Snow (){
	    // commands		
		exitCommand = new Command(exitLabel, Command.EXIT, 0); 
		downloadCommand = new Command(downloadLabel, Command.SCREEN, 0);
		infoCommand = new Command(infoLabel, Command.SCREEN, 0);
		sendCommand = new Command(sendLabel, Command.SCREEN, 0);
		editCommand = new Command(editLabel, Command.SCREEN, 0); 
		changePhotoCommand = new Command(changePhotoLabel, Command.SCREEN, 0); 
		okCommand = new Command(okLabel, Command.SCREEN, 0);
		backCommand = new Command(backLabel, Command.SCREEN, 0);
		downloadOkCommand = new Command(okLabel, Command.SCREEN, 0);
		downloadBackCommand = new Command(backLabel, Command.SCREEN, 0);
		loadPhotoOkCommand = new Command(okLabel, Command.SCREEN, 0);
		loadPhotoBackCommand = new Command(backLabel, Command.SCREEN, 0);
		infoBackCommand = new Command(backLabel, Command.SCREEN, 0);
		// init canvas
		display = Display.getDisplay(this);			
        // The canvas must exist before loadDefaultPhoto, which calls canvas.setTitle.
        canvas = new SnowScreen(display,this);
    	// load default photo
    	loadDefaultPhoto();
    	// canvas commands
     	canvas.addCommand(changePhotoCommand);
    	canvas.addCommand(editCommand);
    	canvas.addCommand(sendCommand);
    	canvas.addCommand(infoCommand);
    	canvas.addCommand(downloadCommand);
    	canvas.addCommand(exitCommand);
    	// Main Form
    	mainForm = new Form(appName);    	
    	mainForm.addCommand(backCommand);
    	// Load Photo Form
    	loadPhotoForm = new Form(loadPhotoTitle);
    	loadPhotoForm.addCommand(loadPhotoOkCommand); 
    	loadPhotoForm.addCommand(loadPhotoBackCommand);	
    	photoUrlField = new TextField(loadPhotoHint, "http://", 100, TextField.ANY);    	
    	loadPhotoForm.append(photoUrlField);
    	// Download Form
    	downloadForm = new Form(downloadTitle);
    	downloadForm.append(downloadPrompt);    	
    	downloadForm.addCommand(downloadOkCommand);
    	downloadForm.addCommand(downloadBackCommand);
    	// Info Form
    	infoForm = new Form(infoTitle);
    	infoForm.append(poweredByText);
    	infoForm.append(websiteText);
    	infoForm.append(spacerText);
    	infoForm.append(infoText);    	
    	infoForm.addCommand(infoBackCommand);
    	// Edit Form
    	title = getAppProperty("MIDlet-Name");
    	titleField = new TextField(titleLabel, null, titleMaxLength, TextField.ANY);
    	scrollTextField = new TextField(scrollTextLabel, null, scrollTextMaxLength, TextField.ANY);
    	scrollSpeedChoice = new ChoiceGroup(scrollSpeedLabel, ChoiceGroup.EXCLUSIVE, scrollSpeedOptions, null);
    	scrollColorChoice = new ChoiceGroup(scrollColorLabel, ChoiceGroup.EXCLUSIVE, scrollColorOptions, null);
    	scrollPositionChoice = new ChoiceGroup(scrollPositionLabel, ChoiceGroup.EXCLUSIVE, scrollPositionOptions, null);
    	snowSpeedChoice = new ChoiceGroup(snowSpeedLabel, ChoiceGroup.EXCLUSIVE, snowSpeedOptions, null);
    	snowFlakesChoice = new ChoiceGroup(snowFlakesLabel, ChoiceGroup.EXCLUSIVE, snowFlakesOptions, null);
    	paramsForm = new Form(editTitle); 
    	paramsForm.addCommand(okCommand);     	
    	paramsForm.append(titleField);
    	paramsForm.append(scrollTextField);
    	paramsForm.append(scrollSpeedChoice);
    	paramsForm.append(scrollColorChoice);
    	paramsForm.append(scrollPositionChoice);
    	paramsForm.append(snowSpeedChoice);   	
    	paramsForm.append(snowFlakesChoice);   	
    	// change photo list
    	photoMenu = new List(changePhotoLabel, List.IMPLICIT, photoMenuItems, null);
    	// load app data
    	loadParams();
    	// load photo from app db or keep the default one
    	loadPhoto();
        // set parameters to the canvas
    	canvas.setTitle(title);
        // Runs after the title and settings are in place, so the canvas restarts with the loaded
        // values.
        SnowScreen.reset();  
        // set canvas commands listener
        canvas.setCommandListener(this);
	}
	
	/**
	 * Loads the bundled image "/b". If that throws, the exception is ignored and loadedImage keeps
	 * its previous value before scaling to the screen size.
	 */
	final void loadDefaultPhoto(){		
    	try{
    		SnowScreen.loadedImage = Image.createImage("/b");	    		
    	}catch(Exception e){   	 
    	}	
	    SnowScreen.background = SnowScreen.scaleImage(SnowScreen.loadedImage, SnowScreen.screenWidth, SnowScreen.screenHeight, 1);
		canvas.setTitle(title);
	}

	/**
	 * Stops the canvas animation; startApp starts it again when the canvas is still current on
	 * resume.
	 */
	public final void pauseApp() {
		canvas.stopAnimation();
	}

	/**
	 * Clears the display before releasing the canvas.
	 */
	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		canvas.destroy();
	}
	
	/**
	 * The first launch is detected by the absence of a current Displayable. A resume only restarts
	 * the canvas if it was showing, then redisplays whatever screen was current.
	 */
	public final void startApp() {						
		Displayable currentDisplayable = Display.getDisplay(this).getCurrent();
		if(currentDisplayable == null) {	
			// compatibility test
			if (System.getProperty("microedition.profiles").equals("MIDP-1.0")) {
				// MIDP-1.0 devices get only an error form with Exit, and the canvas is never
				// shown.
				exitCommand = new Command(exitLabel, Command.EXIT, 0); 
				errorForm = new Form (errorTitle);
				errorForm.append("Your phone is not compatible!");
				errorForm.addCommand(exitCommand);
				errorForm.setCommandListener(this);
				Display.getDisplay(this).setCurrent(errorForm);
				return;
			}					
			// read the referrer code from the /r.txt resource
            try {
                // Reads the resource one byte at a time, turning each byte into a String with the
                // default encoding. An ASCII file such as "12ab" therefore yields "12ab".
                InputStream is = getClass().getResourceAsStream("/r.txt");
                referrer = new StringBuffer();
                byte[] r = new byte[1];
                while (is.read(r) != -1)
                    referrer.append(new String(r));
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }    				
			// show canvas
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();				    			
		}else{		
			if (currentDisplayable == canvas){				
				canvas.start();			
			}
			Display.getDisplay(this).setCurrent(currentDisplayable);
		}		
	}
		
	/**
	 * Dispatches the canvas commands. Each branch installs a fresh anonymous listener on the
	 * target screen just before showing it, replacing any earlier listener, so the handlers always
	 * act on the current fields.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			destroyApp(false);				
			notifyDestroyed();
		}else if(c == infoCommand){
			infoForm.setCommandListener(new CommandListener(){
		    	public final void commandAction(Command c, Displayable d) {
		    		if(c == infoBackCommand){
						SnowScreen.reset();  
						display.setCurrent(canvas);
		    		}
		    	}		    	
			});
			display.setCurrent(infoForm);			    
		}else if(c == changePhotoCommand){
			photoMenu.setCommandListener(new CommandListener(){
		    	public final void commandAction(Command c, Displayable d) {
		    		if (c == List.SELECT_COMMAND){
		    			// Indices follow photoMenuItems: 0 Capture Photo, 1 Load Photo, 2 Use
		    			// Default Photo, 3 Back.
		    			if(photoMenu.getSelectedIndex() == 0){
		    				startCamera();
		    			} else if(photoMenu.getSelectedIndex() == 1){
		    				loadPhotoForm.setCommandListener(new CommandListener(){
		    					public final void commandAction(Command c, Displayable d) {
		    						if(c == loadPhotoOkCommand){		    							
		    							// SnowScreen.startLoading is called before the canvas is
		    							// shown again, while photoUrlField still holds the typed
		    							// URL.
		    							SnowScreen.startLoading();
		    							display.setCurrent(canvas);
		    						}else if(c == loadPhotoBackCommand){
		    							display.setCurrent(photoMenu);
		    						}	
		    					}		    	
		    				});
		    				display.setCurrent(loadPhotoForm);	
		    			} else if(photoMenu.getSelectedIndex() == 2){		    				
	    					loadDefaultPhoto();
	    					// Setting status 0 makes uploadJms refuse to send until a photo is
	    					// captured or loaded again.
	    					photoStatus = 0;
	    					photoData = null;
	    					try { // so that the next start keeps the default photo too
	    						RecordStore.deleteRecordStore(picStoreName);
	    					} catch (RecordStoreException rse) { } // none saved yet
					    	SnowScreen.reset();
							display.setCurrent(canvas);
		    			} else if(photoMenu.getSelectedIndex() == 3){
		    		    	SnowScreen.reset();
							display.setCurrent(canvas);
		    			}		    				    					    			
		    		}		    	
		    	}
			});
			display.setCurrent(photoMenu);		    							
		}else if(c == sendCommand){
			new Thread(){ public final void run(){ // the upload blocks, so it runs off the event thread
			// showSendForm replaces sendForm and performs the upload, so the listener can only be
			// attached afterwards, to the new form.
			showSendForm();
			sendForm.setCommandListener(new CommandListener(){
		    	public final void commandAction(Command c, Displayable d) {
		    		if(c == sendSmsCommand){
						sendSms();
					}else if(c == sendBackCommand){
				    	SnowScreen.reset();
						display.setCurrent(canvas);
					}
		    	}		    	
			});
			display.setCurrent(sendForm);			   		     
			}}.start();
		}else if(c == downloadCommand){
			downloadForm.setCommandListener(new CommandListener(){
		    	public final void commandAction(Command c, Displayable d) {
		    		if(c == downloadOkCommand){
		    			// The page URL carries jmsFolder and the raw referrer text; the request is
		    			// handed to openUrl.
		    			openUrl("http://www.frostline-mobile.example/wap.php?id=jms" + jmsFolder + "&ref=" + referrer); // open WAP page
		    		}else if(c == downloadBackCommand){
				    	SnowScreen.reset();
						display.setCurrent(canvas);
		    		}
		    	}		    	
			});
			display.setCurrent(downloadForm);			   			     
		}else if(c == editCommand){			
			// The form is prefilled with the current values, so pressing Ok writes unchanged items
			// back as they were.
			titleField.setString(title);
			scrollTextField.setString(scrollText);
			scrollSpeedChoice.setSelectedIndex(scrollSpeedIndex, true);
			scrollColorChoice.setSelectedIndex(scrollColorIndex, true);
			scrollPositionChoice.setSelectedIndex(scrollPositionIndex, true);
			snowSpeedChoice.setSelectedIndex(snowSpeedIndex, true);
			snowFlakesChoice.setSelectedIndex(snowFlakesIndex, true);
			paramsForm.setCommandListener(new CommandListener(){
		    	public final void commandAction(Command c, Displayable d) {
		    		if(c == okCommand){
		    			title = titleField.getString();
						canvas.setTitle(title);
		    			scrollText = scrollTextField.getString();	
		    			scrollSpeedIndex = scrollSpeedChoice.getSelectedIndex();
		    			scrollColorIndex = scrollColorChoice.getSelectedIndex();
		    			scrollPositionIndex = scrollPositionChoice.getSelectedIndex();
		    			snowSpeedIndex = snowSpeedChoice.getSelectedIndex();
		    			snowFlakesIndex = snowFlakesChoice.getSelectedIndex();
				    	// Saved before returning to the canvas, so the next start reloads these
				    	// values.
				    	saveParams();
				    	SnowScreen.reset();
						display.setCurrent(canvas);
		    		}
		    	}		    	
			});
			display.setCurrent(paramsForm);				    		
		}
	}

	final void startCamera() {			
		try {
		    player = Manager.createPlayer("capture://video");
		    player.realize();		    
			// Grab the video control and show it on the capture screen.
			videoControl = (VideoControl) player.getControl("VideoControl");
			CaptureScreen captureScreen = new CaptureScreen(this, videoControl);
			captureScreen.setTitle(title);
			display.setCurrent(captureScreen);	
			player.start();
		} catch (IOException ioe) {
			showCameraError(ioe);
		} catch (MediaException me) {
			showCameraError(me);
		} 
	}

	/**
	 * Requires the player and videoControl set up by startCamera. A snapshot is decoded, scaled to
	 * the screen, saved to the photo store, and the camera is released.
	 */
	final void capturePhoto() {
		try {
			// Cleared first so that old bytes are not kept if the snapshot throws.
			photoData = null;
			photoData = videoControl.getSnapshot("encoding=jpeg");			
			SnowScreen.loadedImage = Image.createImage(photoData, 0, photoData.length);
			SnowScreen.background = SnowScreen.scaleImage(SnowScreen.loadedImage, SnowScreen.screenWidth, SnowScreen.screenHeight, 1);
		    // The camera is closed only after the image has been decoded and scaled.
		    player.close();
		    player = null;
		    videoControl = null;
		    photoStatus = 1;
		    // Persisting here lets loadPhoto restore this photo with status 3 on the next start.
		    savePhoto();
	    	SnowScreen.reset();
			display.setCurrent(canvas);			
		} catch (MediaException me) {
			showCameraError(me);
		}
	}
	
	/**
	 * Shows a fixed message with no timeout; the exception text is not displayed.
	 */
	private final void showCameraError(Exception me) {	 
	    Alert cameraAlert = new Alert(appName, cameraErrorText, null, null);
	    cameraAlert.setTimeout(Alert.FOREVER);
	    display.setCurrent(cameraAlert);
	}
	
	/**
	 * A new form for each send discards the lines appended by the previous attempt. The phone
	 * field and Send SMS command are added only when uploadJms returns 1.
	 */
	final void showSendForm(){
        sendForm = null;
        sendForm = new Form("Send JMS");		
		sendForm.addCommand(sendBackCommand);
		if(uploadJms() == 1) prepareSms();									
	}
	
	/**
	 * Percent-encodes each character that is a space, one of > < & % + ? # =, a control character
	 * or above '~'. Other characters are copied as they are, so "a b" becomes "a%20b".
	 */
	final String encodeUrl(String toEncode){
		String encoded = "";
		for (int i = 0; i < toEncode.length(); i++){
			if(toEncode.charAt(i) == ' '
			|| toEncode.charAt(i) == '>' 
			|| toEncode.charAt(i) == '<'
			|| toEncode.charAt(i) == '&'
			|| toEncode.charAt(i) == '%'
			|| toEncode.charAt(i) == '+'
			|| toEncode.charAt(i) == '?'
			|| toEncode.charAt(i) == '#'
			|| toEncode.charAt(i) == '='
			|| toEncode.charAt(i) < ' '
			|| toEncode.charAt(i) > '~'
			){						
				// Seven characters have fixed codes. '#', '=', control characters and non-ASCII
				// characters fall to the UTF-8 branch instead.
				if(toEncode.charAt(i) == ' ') 
					encoded += "%20";
				else if(toEncode.charAt(i) == '+') 
					encoded += "%2b";				
				else if(toEncode.charAt(i) == '&') 
					encoded += "%26";
				else if(toEncode.charAt(i) == '%')
					encoded += "%25";
				else if(toEncode.charAt(i) == '>') 
					encoded += "%3e";
				else if(toEncode.charAt(i) == '<') 
					encoded += "%3c";
				else if(toEncode.charAt(i) == '?') 
					encoded += "%3f";			
				else // the other characters as their UTF-8 bytes
					try {
						// Each UTF-8 byte becomes two lowercase hex digits. For '#' (0x23),
						// 0x100|0x23 is 0x123, which gives "123" and then "%23". For 'é' the bytes
						// C3 A9 give "%c3%a9".
						byte[] bytes = toEncode.substring(i, i + 1).getBytes("UTF-8");
						for (int j = 0; j < bytes.length; j++)
							encoded += "%" + Integer.toHexString(0x100 | bytes[j] & 0xff).substring(1);
					} catch (UnsupportedEncodingException uee) { }
			} else {
				encoded += toEncode.charAt(i);
			}
		}	
		return encoded;
	}
	
	/**
	 * Passes the URL to platformRequest; a ConnectionNotFoundException is only printed.
	 */
	final void openUrl(String url){	
	    String platform = System.getProperty("microedition.platform");
		if(platform.charAt(0) == 'N' && platform.charAt(1) == 'o'){
	    	try {
	    		platformRequest(url);
	    	} catch (ConnectionNotFoundException cnfe) {
	             cnfe.printStackTrace();
	    	}			
		}else{
	    	try {
	    		platformRequest(url);
	    	} catch (ConnectionNotFoundException cnfe) {
	             cnfe.printStackTrace();
	    	}			
		}			
	}

	/**
	 * Returns a value from 0 to high-1. With high 10 and nextInt() of -23, -23 % 10 is -3 and abs
	 * gives 3.
	 */
	final int randomInt(int high){   	
		return Math.abs(random.nextInt()%high);
	}
	
	/**
	 * Opens the parameter store, creating it if needed, and reads record IDs 1 to 7 in the order
	 * saveParams writes them. An empty store falls back to the current static values. A
	 * RecordStoreException shows an alert and leaves the default buffers in use.
	 */
	final void loadParams() {
		byte[] data1 = new byte[titleMaxLength];
		byte[] data2 = new byte[scrollTextMaxLength];
		byte[] data3 = new byte[1];
		byte[] data4 = new byte[1];
		byte[] data5 = new byte[1];
		byte[] data6 = new byte[1];
		byte[] data7 = new byte[1];
		try { 
			recordStore = RecordStore.openRecordStore(paramStoreName, true );		
			if (recordStore.getNumRecords() > 0){
				data1 = recordStore.getRecord(1);
				data2 = recordStore.getRecord(2);				
				data3 = recordStore.getRecord(3);
				data4 = recordStore.getRecord(4);
				data5 = recordStore.getRecord(5);
				data6 = recordStore.getRecord(6);
				data7 = recordStore.getRecord(7);
			} else {
				data1 = title.getBytes();
				data2 = scrollText.getBytes();
				data3[0] = (byte)scrollSpeedIndex;				
				data4[0] = (byte)scrollColorIndex;
				data5[0] = (byte)scrollPositionIndex;
				data6[0] = (byte)snowSpeedIndex;
				data7[0] = (byte)snowFlakesIndex;
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			showAlert("LoadAll Error", "RecordStoreException"+rse.getMessage());
		}	
		// A null record becomes an empty string. Bytes are decoded with the platform default
		// encoding, matching getBytes() in saveParams.
		title = data1 == null ? "" : new String(data1, 0, data1.length);
		scrollText = data2 == null ? "" : new String(data2, 0, data2.length);
		// Indices are stored as single bytes; the option lists hold at most five entries, so every
		// valid index fits.
		scrollSpeedIndex = data3[0];
		scrollColorIndex = data4[0];
		scrollPositionIndex = data5[0];
		snowSpeedIndex = data6[0];
		snowFlakesIndex = data7[0];
	}

	/**
	 * Writes the seven settings as separate records in the fixed order title, scroll text, scroll
	 * speed, scroll color, scroll position, snow speed, snow flakes.
	 */
	final void saveParams() {
		byte[] temp3 = new byte[1];
		byte[] temp4 = new byte[1];
		byte[] temp5 = new byte[1];
		byte[] temp6 = new byte[1];
		byte[] temp7 = new byte[1];
		byte[] temp1 = title.getBytes();
		byte[] temp2 = scrollText.getBytes();
		temp3[0] = (byte)scrollSpeedIndex;
		temp4[0] = (byte)scrollColorIndex;
		temp5[0] = (byte)scrollPositionIndex;
		temp6[0] = (byte)snowSpeedIndex;
		temp7[0] = (byte)snowFlakesIndex;
		try {
		 	recordStore = RecordStore.openRecordStore(paramStoreName, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(temp1, 0, temp1.length);
				recordStore.addRecord(temp2, 0, temp2.length);
				recordStore.addRecord(temp3, 0, temp3.length);
				recordStore.addRecord(temp4, 0, temp4.length);
				recordStore.addRecord(temp5, 0, temp5.length);
				recordStore.addRecord(temp6, 0, temp6.length);
				recordStore.addRecord(temp7, 0, temp7.length);
			} else {
				// The store is deleted and recreated rather than appended to, so the new records
				// again get IDs 1 to 7, which is what loadParams reads.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore( paramStoreName );
				recordStore = RecordStore.openRecordStore( paramStoreName, true );
				recordStore.addRecord(temp1, 0, temp1.length);
				recordStore.addRecord(temp2, 0, temp2.length);
				recordStore.addRecord(temp3, 0, temp3.length);
				recordStore.addRecord(temp4, 0, temp4.length);
				recordStore.addRecord(temp5, 0, temp5.length);
				recordStore.addRecord(temp6, 0, temp6.length);
				recordStore.addRecord(temp7, 0, temp7.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			showAlert("SaveALL Error", "RecordStoreException"+rse.getMessage());
		}		
	}

	/**
	 * Record 1 holds the JPEG bytes written by savePhoto. When present, it becomes the background
	 * and sets photoStatus to 3.
	 */
	final void loadPhoto() {
		try { 
			recordStore = RecordStore.openRecordStore(picStoreName, true );		
			if (recordStore.getNumRecords() > 0){
				photoStatus = 3;
				photoData = recordStore.getRecord(1);
				SnowScreen.loadedImage = Image.createImage(photoData, 0, photoData.length);
				SnowScreen.background = SnowScreen.scaleImage(SnowScreen.loadedImage, SnowScreen.screenWidth, SnowScreen.screenHeight, 1);
			}
            recordStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			showAlert("LoadPic Error", "RecordStoreException"+rse.getMessage());
		}	
	}

	/**
	 * Keeps exactly one record in the photo store, using the same delete-and-recreate step as
	 * saveParams so the bytes stay at record ID 1. Does nothing while photoData is null.
	 */
	final void savePhoto() {
		if(photoData != null){
			try {
			 	recordStore = RecordStore.openRecordStore(picStoreName, true);
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(photoData, 0, photoData.length);
				} else {
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore( picStoreName );
					recordStore = RecordStore.openRecordStore( picStoreName, true );
					recordStore.addRecord(photoData, 0, photoData.length);
				}
				recordStore.closeRecordStore();
			} catch (RecordStoreException rse) {
				showAlert("SavePic Error", "RecordStoreException "+rse.getMessage());
			}	
		}
	}
	
    /**
     * The alert replaces the current screen and stays until dismissed.
     */
    final void showAlert(String title, String msg) {
        Alert alert = new Alert(title);
        alert.setString(msg);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }	
    
	/**
	 * Returns 1 only after the server answers HTTP 200; every other path returns 0. Each path
	 * appends a progress or error line to sendForm, which showSendForm must have created.
	 */
	final int uploadJms() {	
		if(photoStatus != 0){    		
			// upload status
			sendForm.append("Upload ... ");
			try{
	    		// Builds a new 13-digit id each time, such as "4071938265510", from randomInt(10).
	    		for(int i = 0; i < 13; ++i) randomDigits.setCharAt(i, (char)('0' + randomInt(10))); // 13 random digits		
	    		jmsId = randomDigits.toString();
	    		String scrollTextEncoded =	encodeUrl(scrollText);
	    		String titleEncoded = encodeUrl(title);
	    		String phone = System.getProperty("microedition.platform");
	    		String boundary = "pic";
	    		// The multipart body is this header, then the raw photo bytes, then the closing
	    		// boundary; "pic" must match the boundary named in the Content-Type header.
	    		String hdr =  "--" + boundary + "\r\n" +	        
	    		"Content-Disposition: form-data; name=\"picture" + "\"; filename=\"" + jmsId + ".jpg" + "\"\r\n";
	    		hdr = hdr + "Content-Type: " + "image/jpg\r\n\r\n";
	    		String ftr = "\r\n--" + boundary + "--\r\n";
	    		HttpConnection hc = null;
	    		OutputStream os = null;
	    		try {
		    		// create connection and set up headers
		    		hc = (HttpConnection) Connector.open("http://www.frostline-mobile.example/jms/" + jmsFolder + "/upload.php?jms=" + jmsId 
		    				+ "&ref=" + referrer  
		    				+ "&ti=" + photoStatus 
		    				+ "&phone=" + phone 
		    				+ "&name=" + titleEncoded  
		    				+ "&ps1=" + scrollTextEncoded 
		    				+ "&ps2=" + scrollSpeedIndex 
		    				+ "&ps3=" + scrollColorIndex 
		    				+ "&ps4=" + scrollPositionIndex 
		    				+ "&p1=" + snowSpeedIndex 
		    				+ "&p2=" + snowFlakesIndex 
		    			, Connector.READ_WRITE);  
		    		hc.setRequestMethod(HttpConnection.POST);
		    		hc.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ boundary);
		    		// start writing "mime multipart"
		    		os = hc.openOutputStream();
		    		// hdr
		    		os.write(hdr.getBytes());
		    		// photo
		    		os.write(photoData);
		    		//ftr
		    		os.write(ftr.getBytes());
		    		// close
					os.close();
					if(hc.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException(); // the request is sent only now; an answer but OK is an upload error
					// uploading ok
					sendForm.append("OK\r\n");    		
					return 1;
	    		} catch (Exception e) {
					// uploading error
					sendForm.append("ERROR\r\n");
	    		}	    		
	    		// Reached when the inner try caught an exception; the outer catch handles failures
	    		// while building the id and encoded text.
	    		return 0;	    		    		
			} catch (Exception e) {
				// uploading error
				sendForm.append("ERROR\r\n");
			}
			return 0;
		} else {
			sendForm.append("Please capture or load a photo before to send a JMS");
			return 0;
		}	
	}
	
	/**
	 * Uses the jmsId of the upload that just succeeded, so the link in the SMS points to the file
	 * that was sent.
	 */
	final void prepareSms(){	
	    // Prepare the form for the Send SMS button
		phoneLabel = "To phone number:";
		phoneDefault = "";
		smsBody = "Download this JMS (java message): http://www.frostline-mobile.example/jms/" + jmsFolder + "/jms" + jmsId + ".html";	
		smsUrlPrefix = "sms://";
		sendForm.addCommand(sendSmsCommand);
		sendForm.append(new StringItem(null, "Send to your friend or loved one a text message with the download link of your JMS."));
		// The PHONENUMBER constraint limits input to phone-number characters, with up to 20 of
		// them.
		phoneField = new TextField(phoneLabel, phoneDefault, 20, TextField.PHONENUMBER);
		sendForm.append(phoneField);		
	}

	/**
	 * Treats any non-null result from sendTextMessage as success and appends the outcome to
	 * sendForm.
	 */
	final void sendSms(){	 
	    // Send text message
		String result = sendTextMessage();	  
		if(result != null){
			sendForm.append("Sent text message!\n");
		} else {
			sendForm.append("Send text message failed!\n");
		}
	}

	final String sendTextMessage() {
	    // Sends the download link as a text SMS message
	    String number = phoneField.getString(); 
	    String num = smsUrlPrefix + number;
	    MessageConnection mc;
	    TextMessage message;
	    try {
	        mc = (MessageConnection) Connector.open(num);
	        message = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
	        message.setPayloadText(smsBody);
	        mc.send(message);
	        // Closed only after a successful send; the catch branches return without closing.
	        mc.close();
	    } catch (IOException ioe) {
	        appendError(ioe, "There was a problem with the network.");
	        return null;
	    } catch (IllegalArgumentException iae) {
	        appendError(iae, "There was a problem with the phone number. Try reformatting it.");
	        return null;
	    }        
	    return smsBody;
	}	

	/**
	 * Writes the message and the exception text into sendForm, which must already exist.
	 */
	public final void appendError(Exception e, String message) {
		String str = "EXCEPTION: " + message + " - " + e.toString();		
		sendForm.append(str + "\n");
	}

}
