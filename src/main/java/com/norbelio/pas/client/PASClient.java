/*
 * Drives a MIDP product activation flow. It reads a line-based config resource and a localized
 * label resource, keeps activation state in a 13-slot RMS store, builds a Blowfish-encrypted
 * request, and sends it by SMS or HTTP. The product is marked activated when a reply naming this
 * device's IMEI comes back. initPASClient must run before any screen or activation call. Screens
 * are LCDUI forms whose id line goes into currentMenu so that commandAction can route button
 * presses, and productActivate runs on a worker thread while replies arrive through
 * notifyIncomingMessage on the push connections opened at startup.
 */
package com.norbelio.pas.client;

import com.norbelio.platform.PlatformInformation;
import com.norbelio.platform.PlatformInformation_S60;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Acts as MessageListener for push SMS connections, as Runnable for the activation worker thread
 * and as CommandListener for every form and list it shows, so all three entry points share the
 * fields below.
 */
public class PASClient implements MessageListener, Runnable, CommandListener {

	protected String testsmsAddress;

	/** Debug flag, enable if needed */
	protected static final boolean DEBUG = false;

	/** Debug flag, enable if needed */
	protected static final boolean DEBUG2 = false;

	/** The parent MIDlet */
	private Display parentDisplay = null;

	private MIDlet parentMIDlet = null;

	/** JAD Parameter */
	protected String[] PASConfig;

	protected String[][] PASLabel;

	/**
	 * Result of validateJADParameter; when false, initPASClient skips the record store setup.
	 */
	protected boolean validJAD;

	/**
	 * Raw device identifier from getIMEI. Every use passes it through genLongIMEIString, which
	 * strips dashes and keeps the last 17 characters.
	 */
	protected String sImei = "";

	protected String sPid = "";

	protected String sPrice = "";

	protected String sPinfo = "";

	protected String smsAddress = "";

	protected String sEncryptedMessage = "";

	protected String sMessageInfo = "";

	protected String sMessageType = "";

	/** Miscellaneous */
	protected int productPrice = 0;

	/**
	 * Counts retry prompts raised by TTask. setResend stops scheduling once it reaches MAXATTEMPT,
	 * and the failure and success screens set it back to 0.
	 */
	protected int resendAttempt = 0;

	/**
	 * Number of SMS needed to cover the unpaid amount, computed in productActivate in steps of
	 * MAXMTPRICE. It is persisted in slot 3 and sent as the last field of the message information
	 * block.
	 */
	protected int totalNoOfMessage = 0;

	/**
	 * In-memory copy of slot 2. smsSendMessage increments and saves it after each successful send,
	 * and productActivate zeroes it once REFRESH_TIME has passed since the stored time stamp.
	 */
	protected int noOfSentSMS = 0;

	/**
	 * Amount still to pay as set by productActivate; a fresh start sets it to the full product
	 * price.
	 */
	protected int outstandingFee = 0;

	/**
	 * Running total paid, mirrored from slot 4. productSetStatus adds the fee field of each
	 * accepted reply, and a reply flagged react sets it to the full price.
	 */
	protected int paidFee = 0;

	protected String hotline = "";

	protected String transactionID = "";

	/** Registry Status */
	protected boolean regToPush = false;

	/** Constants */
	protected static final int MAXMTPRICE = 20;

	/**
	 * Retry limit shared by setResend and TTask.run: at most this many retry prompts are offered
	 * per activation attempt.
	 */
	protected static final int MAXATTEMPT = 3;

	/** JAD Parameter KEY */
	protected static final int PID = 0;

	/**
	 * Indexes of lines in the config resource as split by getConfig, counting from 0.
	 */
	protected static final int PPRICE = 1;

	protected static final int PINFO = 2;

	protected static final int PASNUMBER = 3;

	protected static final int PASPORT = 4;

	protected static final int PASLABELFILE = 5;

	protected static final int PASTYPE = 6;

	protected static final int PASDIRECTURL = 7;

	protected static final int PASPRODUCTNAME = 8;

	protected static final int PASHOTLINE = 19;

	/**
	 * Config line holding the semicolon-separated key codes parsed by readMagicKey.
	 */
	protected static final int PASMAGICKEY = 20;

	protected static final int SMSVERSION = 21;

	protected static final int BRAND = 22;

	protected static boolean enableFirstRestart = true;

	protected static final int PAFIRSTRESTART = 24;

	/**
	 * Config line holding the interval in milliseconds used for retries and session resets;
	 * validateJADParameter falls back to five minutes, 300000 ms, when it is missing or not a
	 * number.
	 */
	protected static final int REFRESHTIMEINDEX = 23;

	protected static final String MESSAGETYPE = "BPIPA2";

	/**
	 * Looked up through getResourceAsStream, so it is read from the application's own resources,
	 * not from the file system.
	 */
	protected static final String CONFIGFILE = "/config";

	/**
	 * Line separator for the config and label resources; two in a row, a blank line, separate
	 * label blocks.
	 */
	protected static final String DELIMITER = "\n";

	protected static final String DELIMITER2 = ",";

	protected static final String DELIMITER3 = ":";

	protected final String SEIMEI = "com.sonyericsson.imei";

	protected final String NOKIAS60IMEI = "com.nokia.mid.imei";

	protected final String NOKIAS40IMEI = "phone.imei";

	protected final String NOKIAIMEI = "com.nokia.IMEI";

	protected final String MOTOROLAIMEI1 = "IMEI";

	protected final String MOTOROLAIMEI2 = "com.motorola.IMEI";

	protected final String SAMSUNGIMEI = "com.samsung.imei";

	protected final String SIEMENSIMEI = "com.siemens.imei";

	protected final String LOCALE = "microedition.locale";

	protected static final String PLATFORM = "microedition.platform";

	protected static final String SOCKET = "socket://";

	protected static final String DATAGRAM = "datagram://";

	protected static final String SMS = "sms://";

	protected static final String PORT = ":5000";

	/**
	 * Transport modes passed to the constructor. The no-argument constructor uses SMSMODE, and
	 * productActivate and compileMessage switch on them.
	 */
	public static final int HTTPMODE = 100;

	public static final int SMSMODE = 101;

	public static final String VERSION20 = "2.0";

	public static final String VERSION21 = "2.1";

	protected static final String SONYERICSSON = "SE";

	protected static final String NOKIAS40 = "NOKIAS40";

	protected static final String NOKIAS60 = "NOKIAS60";

	protected static final String SAMSUNG = "SAMSUNG";

	protected static final String MOTOROLA = "MOTOROLA";

	protected static final String SIEMENS = "SIEMENS";

	protected static final String SHARP = "SHARP";

	protected static final String TOSHIBA = "TOSHIBA";

	/** Record Store layout */
	protected static final int PARECORDNO = 13;

	/**
	 * Record IDs for the 13 slots. rsAdd fills a new store in order, and MIDP numbers the first
	 * record of a new store 1, so slot i lives at ID i + 1. Slots in use: 0 encrypted activation
	 * marker, 2 sent SMS, 3 messages needed, 4 paid fee, 5 received SMS, 6 time stamp, 8 status, 9
	 * first-run flag, 10 push registration, 11 terms seal, 12 received texts.
	 */
	protected static final int[] PARECORDID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };

	protected static final int RID1 = 0;

	protected static final int RID2 = 1;

	protected static final int RID3 = 2;

	protected static final int RID4 = 3;

	protected static final int RID5 = 4;

	protected static final int RID6 = 5;

	protected static final int RID7 = 6;

	protected static final int RID8 = 7;

	protected static final int RID9 = 8;

	protected static final int RID10 = 9;

	protected static final int RID11 = 10;

	protected static final int RID12 = 11;

	protected static final int RID13 = 12;

	/**
	 * Static counter bumped by productSetStatus for each reply that names this device; it is not
	 * persisted.
	 */
	protected static int tmpTotalNoOfMessage = 0;

	protected static int tmpNoOfReceivedSMS = 0;

	/**
	 * Start of the current sent-SMS window, loaded from slot 6 by paTimeStamp; firstTimeSeal also
	 * stores its parsed value here.
	 */
	protected long timeStamp = 0;

	protected long currentTime = 0;

	/* NETWORK */

	protected static final String SMSFAIL = "smsfail";

	/**
	 * Result strings of smsSendMessage; productActivate treats anything but SMSOK as a failed
	 * send.
	 */
	protected static final String SMSOK = "smsok";

	protected boolean push = false;
	/**
	 * Field widths of the SMS body built by compileMessage: message type 6, IMEI block 20, price 4
	 * digits and product id 8 characters.
	 */
	protected static final int MESSAGETYPELENGTH = 6;

	protected static final int IMEILENGTH = 20;

	protected static final int PPRICELENGTH = 4;

	protected static final int PIDLENGTH = 8;

	/**
	 * Lengths that padToLength fills text to. The value 31 is used for request information on
	 * versions other than 2.0 and for the plain transaction id of the warranty message. The value
	 * 47 is used for 2.0 requests and for the encrypted warranty text.
	 */
	protected static final int ENCRYPTED44 = 31;

	protected static final int ENCRYPTED64 = 47;

	protected static final int ENCRYPTED96 = 71;

	protected static final int MESSAGEINFOLENGTH = 23;

	protected static final int ACTIVATIONSMSLENGTH = 96;

	/* Activation status */
	protected static final int NOTSTARTED = 8001;
	/**
	 * Status codes kept in slot 8 and read by pasClientStatus; a missing or unreadable value
	 * counts as NOTSTARTED.
	 */
	protected static final int INPROGRESS = 8002;
	protected static final int FAIL = 8003;
	protected static final int COMPLETED = 8004;

	/**
	 * In-memory flag set when productActivate starts from NOTSTARTED and cleared on every reset.
	 * showTnC checks it only after the terms and activation checks, so it matters when the product
	 * is activated but the status is still NOTSTARTED.
	 */
	private boolean inProgress = false;

	/**
	 * Push registration results. Slot 10 holds one of these, and an amsConnection result of NOPUSH
	 * makes productActivate give up at once.
	 */
	protected static final String NOPUSH = "NOPUSH";

	protected static final String PUSH = "PUSH";
	
	/** First Time Running */
	protected static final int NOTFIRSTTIME = 8101;

	/* Opening Connection */
	protected String[] connections;
	/**
	 * MessageConnections opened by checkPushConnection with this object as listener;
	 * closePASClientMessageListener empties the vector and closes each connection.
	 */
	private Vector listeners = new Vector();

	private BinaryMessage bMessage;

	private TextMessage tMessage;

	protected String messageText = "this is a test";

	private int pasStatus;

	private int noOfReceivedSMS;

	/**
	 * Transport chosen at construction. Any value other than HTTPMODE or SMSMODE sends nothing in
	 * productActivate, because compileMessage and the send switch both fall through.
	 */
	protected int Mode;

	PASListener pasListener = null;

	private Vector messageBeingSent = new Vector();
	
	private Vector messageSend = new Vector();

	/* EXCEPTION */

	protected static final String EXCEPTION = "J001";

	protected static final String IOEXCEPTION = "J002";

	protected static final String SECURITYEXCEPTION = "J003";

	protected static final String CLASSNOTFOUNDEXCEPTION = "J004";

	protected static final String RECORDSTOREEXCEPTION = "R001";

	protected static final String RECORDSTOREFULLEXCEPTION = "R002";

	protected static final String RECORDSTORENOTFOUNDEXCEPTION = "R003";

	protected static final String RECORDSTORENOTOPENEXCEPTION = "R004";

	protected static final String CRYPTOEXCEPTION = "C001";

	protected static final String ARRAYINDEXOUTOFBOUNDSEXCEPTION = "J001";

	protected static final String ACTIVATIONPROBLEMMCODE = "M001";

	protected static final String AUTOSTARTPROBLEMMCODE = "M002";

	protected static final String HELPMCODE = "M003";

	protected static final String NOTABLETORECEIVESMSPROBLEMMCODE = "M004";

	protected static final String PLATFORMREQUESTMCODE = "M005";

	protected static final String TNCMCODE = "M006";

	protected static final String WARRENTYMCODE = "M007";

	private static boolean isRunThru = false;

	/**
	 * Snapshot of slot 9 taken by initPASClient before it clears the flag. It is true only on the
	 * launch that created the store, and only when enableFirstRestart is on;
	 * showActivationMainMenu then asks for a restart instead of activating.
	 */
	private static boolean isFirstTimeRunning = false;

	/**
	 * Text field of the screen built last by one of the text-field builders. getTextFieldString
	 * reads it, so it must be the field on screen when OK is pressed.
	 */
	private static TextField field = null;

	private static ChoiceGroup checkBox = null;

	/**
	 * Last text read from field; the point card screen puts it back as default content, so a user
	 * returning to that screen keeps what was typed.
	 */
	private static String fieldText = "";

	/**
	 * Rows of item text and function code, parsed from the activation list block by
	 * showListOkCancel; commandAction looks up the selected index here.
	 */
	private static String[][] listItems = null;

	/**
	 * Line of the activation list block where items start, after the id and title lines.
	 */
	private static final int LISTITEMINDEX = 2;

	private static final int ITEMTEXT = 0;

	private static final int ITEMFUNCTION = 1;

	// Code for option interface
	protected static final String BYSMS = "BYSMS";

	/**
	 * Function codes after the colon in each activation list item; commandAction routes them to
	 * the point card screen, the terms screen or the activation code screen.
	 */
	protected static final String BYCODE = "BYCODE";

	protected static final String BYPOINTCARD = "BYPOINTCARD";

	// Code for pointcard
	protected static final int POINTCARDNOLENGTH = 15;

	/**
	 * Static switch that gates the COMPLETED status and warranty screen in productSetStatus; class
	 * initialisation sets it to false.
	 */
	protected static boolean showWarrenty;

	static {
		showWarrenty = false;
	}

	/**
	 * Point card number taken from the input screen; compileMessage sends 15 zeros instead unless
	 * it is exactly POINTCARDNOLENGTH characters.
	 */
	private static String pointCardNo = "";

	/**
	 * Y or N from the consent checkbox; compileMessage sends NOANSWERFLAG when it is empty or not
	 * exactly one character.
	 */
	private static String answerFlag = "";

	protected static final String NOANSWERFLAG = "X";

	// Brand Type
	PlatformInformation platformInformation = new PlatformInformation();

	/**
	 * Number of trailing characters of the stored reply text that warrentyMessage encrypts.
	 */
	private int transactionIdLength;

	public PASClient() {
		this(SMSMODE);
	}

	/**
	 * Assigns fields declared further down, including the final ones, so their position in the
	 * class does not matter. The REFRESH_TIME set here is replaced by validateJADParameter during
	 * initPASClient.
	 */
	public PASClient(int mode) {
		transactionIdLength = 10;
		isFirstStart = false;
		config = null;
		cipher = null;
		pushInfo = "";
		SOCKETPROTOCOL = "socket://";
		filter = "*";
		senderLock = new Object();
		isAutoClose = true;
		HOST = "activation.example";
		HTTPPROTOCOL = "http://";
		httpHeader = (new String[][] { { "User-Agent",
				"Profile/MIDP-2.0 Configuration/CLDC-1.0" },
				{ "Content-Language", "en-US" }, { "Accept", "text/xml" },
				{ "Connection", "close" },
				{ "Content-Type", "appllication/x-www-form-urlencoded" },
				{ "Content-Length", "" }, { "Get Method", "GET" } });
		HTTPURL = (new StringBuffer("http://")).append(HOST).append(
				"/mo/productActivate.jsp?").toString();
		connectionType = 1;
		REFRESH_TIME = 10000;
		timerCounter = 0;
		obj = new Object();
		parentMenu = null;
		// Sixteen mapped key slots match the key constants _0 to _SHARP. pressedKeys and magicCode
		// each hold up to 20 keys, which caps how many codes of a magic sequence are stored.
		mappedKeyCode = new int[16];
		pressedKeys = new int[20];
		magicCode = new int[20];
		keyPointer = 0;
		magicKeyEnabled = false;
		keyInitiated = false;
		keyLength = 0;
		Mode = mode;
	}
	
	/*****************************************************************************************************/
	/* Activation status kept in the record store */
	/*****************************************************************************************************/
	private int pasClientStatus() {
		int sReturn = 0;

		// Slot 8 holds the status as decimal text. A parse failure, including the empty read
		// returned when the store is missing, yields NOTSTARTED.
		byte[] tmpByteA = paRecordRead(_8);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		try {
			sReturn = Integer.parseInt(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = NOTSTARTED;
		}

		pasStatus = sReturn;

		return sReturn;
	}

	/**
	 * Writes the status to slot 8 and reads it back, so both the return value and pasStatus
	 * reflect what the store actually holds; if the write fails, the old value comes back.
	 */
	private int pasClientStatus(int status) {

		paRecordSave(status, _8);

		return pasClientStatus();
	}

	/*****************************************************************************************************/
	/* The number of actual send SMS */
	/*****************************************************************************************************/
	private int numberOfSentSMS() {

		int sReturn = 0;

		// Unlike the other readers, this parse has no fallback, so a missing store or non-numeric
		// slot 2 throws NumberFormatException to the caller.
		byte[] tmpByteA = paRecordRead(2);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		sReturn = Integer.parseInt(tmpStrA);

		noOfSentSMS = sReturn;

		return sReturn;
	}

	/**
	 * Same write-then-read pattern as the status setter.
	 */
	private int numberOfSentSMS(int status) {

		paRecordSave(status, 2);

		return numberOfSentSMS();
	}

	/*****************************************************************************************************/
	/* The total number of message to be sent. */
	/*****************************************************************************************************/
	private int totalNoOfMessage() {

		int sReturn = 0;

		// Slot 3, written by productActivate; non-numeric text counts as 0 messages.
		byte[] tmpByteA = paRecordRead(_3);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		try {
			sReturn = Integer.parseInt(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = 0;
		}

		totalNoOfMessage = sReturn;

		return sReturn;
	}

	private int totalNoOfMessage(int status) {

		paRecordSave(status, _3);

		return totalNoOfMessage();
	}

	/*****************************************************************************************************/
	/* The Fee which have paid */
	/*****************************************************************************************************/
	private int paidFee() {

		int sReturn = 0;

		// Slot 4. Each setter call, such as paidFee(productPrice), is read straight back, which
		// also refreshes the paidFee field.
		byte[] tmpByteA = paRecordRead(_4);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		try {
			sReturn = Integer.parseInt(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = 0;
		}

		paidFee = sReturn;

		return sReturn;
	}

	private int paidFee(int status) {

		paRecordSave(status, _4);

		return paidFee();
	}

	/*****************************************************************************************************/
	/* The number of SMS received by client */
	/*****************************************************************************************************/
	private int numberOfReceivedMessage() {

		int sReturn = 0;

		// Slot 5; notifyIncomingMessage reloads it before incrementing, so the count carries over
		// between runs.
		byte[] tmpByteA = paRecordRead(_5);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		try {
			sReturn = Integer.parseInt(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = 0;
		}

		noOfReceivedSMS = sReturn;

		return sReturn;
	}

	private int numberOfReceivedMessage(int status) {

		paRecordSave(status, _5);

		return numberOfReceivedMessage();
	}

	/*****************************************************************************************************/
	/* Time stamp kept in the record store */
	/*****************************************************************************************************/
	private long paTimeStamp() {

		long sReturn = 0;

		// Slot 6 holds milliseconds as text, so Long parsing is used. A result of 0 on failure
		// makes any later elapsed-time check treat the window as expired.
		byte[] tmpByteA = paRecordRead(_6);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		try {
			sReturn = Long.parseLong(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = 0;
		}

		timeStamp = sReturn;

		return sReturn;
	}

	private long paTimeStamp(long status) {

		paRecordSave(Long.toString(status), _6);

		return paTimeStamp();
	}

	/*****************************************************************************************************/
	/* First Time Seal */
	/*****************************************************************************************************/
	private int firstTimeSeal() {

		int sReturn = 0;

		// Slot 11 holds NOTFIRSTTIME once the user accepted the one-time terms or productActivate
		// started. Any other value, such as the default 0, shows the one-time terms again.
		byte[] tmpByteA = paRecordRead(_11);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		try {
			sReturn = Integer.parseInt(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = 0;
		}

		timeStamp = sReturn;

		return sReturn;
	}

	private int firstTimeSeal(int status) {

		paRecordSave(Long.toString(status), _11);

		return firstTimeSeal();
	}

	/**
	 * Writes 1001 for true and 1000 for false to slot 9, then returns the flag as reread.
	 */
	private boolean isFirstTimeRunning(boolean in) {

		if (in) {
			paRecordSave(Integer.toString(1001), _9);
		} else {
			paRecordSave(Integer.toString(1000), _9);
		}

		return isFirstTimeRunning();
	}

	private boolean isFirstTimeRunning() {
		boolean ret = true;

		byte[] tmpByteA = paRecordRead(_9);
		String tmpStrA = (convertUTF8ByteToString(tmpByteA));

		int sReturn = 0;
		try {
			sReturn = Integer.parseInt(tmpStrA);
		} catch (NumberFormatException e1) {
			sReturn = 0;
		}

		// Only 1000 means not first run; the default 0 from initPASrs and an unreadable slot both
		// count as first run.
		if (sReturn == 1000) {
			ret = false;
		} else {
			ret = true;
		}

		return ret;
	}

	private String receivedMessage() {
		String sReturn = "";

		// Slot 12 holds the accepted reply texts joined by commas, or 0 before any has arrived.
		byte[] tmpByteA = paRecordRead(_12);

		String tmpStrA = (convertUTF8ByteToString(tmpByteA));
		sReturn = tmpStrA;

		return sReturn;
	}

	private String receivedMessage(String status) {

		paRecordSave(status, _12);

		return receivedMessage();
	}

	private void addReceivedMessage(String message) {

		String tmpStrA = receivedMessage();

		// The default 0 placed by initPASrs is replaced rather than appended to. For example,
		// after replies A and B the slot holds A,B.
		if (tmpStrA.equals("0")) {
			receivedMessage(message);
		} else {
			String tmpStrB = tmpStrA + DELIMITER2 + message;
			receivedMessage(tmpStrB);
		}
	}

	/**
	 * Screen to return to when a PAS form is left; most show methods display nothing while it is
	 * null.
	 */
	public void setDisplayableMenu(Displayable inParentMenu) {
		parentMenu = inParentMenu;
	}

	/**
	 * Sets the return screen first, then runs the full initialisation.
	 */
	public boolean initPASClient(MIDlet inMIDlet, Displayable inParentMenu,
			PASListener inPasListener) {
		parentMenu = inParentMenu;
		return initPASClient(inMIDlet, inPasListener);
	}

	public boolean initPASClient(MIDlet inMIDlet, PASListener inPasListener) {
		boolean DEBUG = false;

		this.parentMIDlet = inMIDlet;

		this.parentDisplay = Display.getDisplay(this.parentMIDlet);

		// Fills PASConfig, PASLabel, the IMEI and the SMS address, so every lookup below depends
		// on this call having run first.
		this.validJAD = validateJADParameter();

		this.midletClassName = this.parentMIDlet.getClass().getName();

		if ((PASConfig[PAFIRSTRESTART].toLowerCase()).equals("true")) {
			enableFirstRestart = true;
		} else {
			enableFirstRestart = false;
		}
		try {
			// CR and LF are stripped because config lines can carry them. A price that still fails
			// to parse leaves productPrice at 0.
			productPrice = Integer.parseInt(replaceAll(replaceAll(sPrice, "\r",
					""), "\n", ""));
		} catch (Exception e) {
		}

		if (this.validJAD) {
			// Builds or repairs the 13-slot store before any slot is read.
			this.initPASrs();

			numberOfReceivedMessage();
			pasClientStatus();

			if (enableFirstRestart) {
				// Reads the first-run flag and clears it at once, so only this launch sees it as
				// true.
				isFirstTimeRunning = isFirstTimeRunning();
				isFirstTimeRunning(false);
			}
		} else {
			// With an invalid config, the product id line is exposed through testMessage.
			testMessage = this.PASConfig[PID];
		}

		// Opens push connections registered for this MIDlet and attaches this object as listener,
		// so replies can arrive while the application runs.
		this.checkPushConnection();

		readMagicKey();
		return validJAD;
	}

	private boolean isPASrsReady() {
		boolean bReturn = true;

		// A missing store is not ready. Otherwise each of the 13 slots must read back non-empty,
		// since paRecordRead turns any failure into an empty array.
		if (!rsIsExist(PARECORD)) {
			bReturn = false;

			return bReturn;
		}

		for (int i = 0; i < PARECORDID.length; i++) {
			byte[] tmpA = paRecordRead(i);

			if (tmpA == null) {
				bReturn = false;
				break;
			} else {
				if (tmpA.length <= 0) {
					bReturn = false;
					break;
				}
			}
		}

		return bReturn;
	}

	private void initPASrs() {
		boolean DEBUG = false;
		/**
		 * Recreate the record store when it is missing or incomplete, then
		 * fill every record with its default value.
		 */
		boolean regenRS = false;

		regenRS = !isPASrsReady();

		if (regenRS) {
			// An incomplete store is deleted first, so that rsAdd numbers the slots from ID 1
			// again.
			if (rsIsExist(PARECORD)) {
				rsDelete(PARECORD);
				rsCreate(PARECORD);
			} else {
				rsCreate(PARECORD);
			}

			regenRS = true;
		}

		if (regenRS) {
			byte[][] tmpByteAry = new byte[PARECORDID.length][];
			int[] offs = new int[tmpByteAry.length];
			int[] lens = new int[tmpByteAry.length];

			for (int i = 0; i < tmpByteAry.length; i++) {

				byte[] tmpByte = null;

				// Slot 0 gets an encrypted 0, so productIsActivated decrypts something other than
				// the marker. Slot 8 starts as NOTSTARTED and every other slot as the text 0.
				if (i == _0) {
					tmpByte = performEncrypt(genKey(), "0");
				} else if (i == _8) {
					String tmpStrA = new String(Integer.toString(NOTSTARTED));
					tmpByte = convertStringtoUTF8Byte(tmpStrA.toCharArray());
				} else {
					tmpByte = convertStringtoUTF8Byte("0".toCharArray());
				}

				tmpByteAry[i] = tmpByte;
				offs[i] = 0;
				lens[i] = tmpByte.length;

			}

			// All 13 records are added during one open, so their IDs follow PARECORDID.
			rsAdd(PARECORD, tmpByteAry, offs, lens);
		}
	}

	/**
	 * Encrypts with the device key, then encodes with this class's base64 variant. For example, a
	 * 5-byte plain text pads to one 8-byte Blowfish block, which encodes to 12 characters ending
	 * in one star.
	 */
	private String convertToEncryptedRequestString(String sInput) {
		byte[] encryptedPInfoByte = performEncrypt(genKey(), sInput);

		byte[] base64EncryptByte = base64Encode(encryptedPInfoByte);

		String encoded = getAsciiString(base64EncryptByte);
		return encoded;
	}

	/**
	 * Reverse of convertToEncryptedRequestString: takes the low byte of each char, decodes the
	 * custom base64, then decrypts with the same device key.
	 */
	private String convertResponseStringToDecryptedString(String sInput) {
		byte[] utf864decode = getAsciiByte(sInput);

		byte[] base64DecryptByte = base64Decode(utf864decode);

		String decryptedPInfoByte = performDecrypt(genKey(), base64DecryptByte);

		return decryptedPInfoByte;
	}

	/**
	 * Overwrites the marker in slot 0 before deleting the store, then recreates the default slots
	 * and resets status and progress. The paidFee() call reloads the fee from the fresh slot, so
	 * it becomes 0.
	 */
	public void productDeactivate() {
		String tmpStringA = "0";
		byte[] tmpByteAryB = this.performEncrypt(genKey(), tmpStringA);
		paRecordSave(tmpByteAryB, 0);

		rsDelete(PARECORD);

		this.initPASrs();

		paidFee();

		pasClientStatus(NOTSTARTED);
		inProgress = false;
	}

	/**
	 * Appends underscores up to lens characters; for example, AB with 5 gives AB___.
	 * unPaddingSpace removes them again after decryption.
	 */
	private String padToLength(String sInput, int lens) {
		String sResult = "";

		if (sInput.length() <= lens) {
			for (int i = 0; i < (lens - sInput.length()); i++) {
				sResult = sResult + "_";
			}

		} else {
			sInput.substring(0, lens);
		}
		sResult = sInput + sResult;

		return sResult;
	}

	/**
	 * Removes every underscore, so underscores that belonged to the original text are lost as
	 * well.
	 */
	private String unPaddingSpace(String sInput) {
		String sResult = "";

		sResult = replaceAll(sInput, "_", "");

		return sResult;
	}

	/**
	 * Builds an alternative payload: the encrypted price and product info, followed by locale,
	 * platform and IMEI, all passed through the string form of base64Encode.
	 */
	private String setWholeMessage() {
		String locale = System.getProperty(LOCALE);
		String platform = System.getProperty(PLATFORM);
		String imei = sImei;

		platform = replaceAll(platform, "SonyEricsson", "SE");
		String pPrice = convertToEncryptedRequestString(PASConfig[PPRICE]);

		String pPINFO = convertToEncryptedRequestString(PASConfig[PINFO]);

		String wholeMessage = locale + platform + imei;

		wholeMessage = base64Encode((pPrice + pPINFO + wholeMessage));

		return wholeMessage;
	}

	private String amsConnection() {
		String amsConnection = "";

		switch (Mode) {
		case PASClient.HTTPMODE:
			amsConnection = PUSH;
			break;
		case PASClient.SMSMODE:
			amsConnection = smsRegisterToAMS();
			break;
		default:
			amsConnection = PUSH;
			break;
		}

		return amsConnection;
	}

	/**
	 * On a match, this builds locally the same reply format a server sends, the IMEI followed by
	 * three fields with a zero fee, e.g. <imei>;;;0000, and feeds it through productSetStatus. The
	 * empty second field is what writes the activated marker. The return value reflects only the
	 * code comparison.
	 */
	private boolean activateWithCode(String _inActivationCode) {
		boolean ret = true;
		// compare against the code derived from IMEI, product id and date
		String activationcode = this.computeActivationCode();
		if (activationcode.equals(_inActivationCode)) {
			String imei = genLongIMEIString(sImei);

			this.messageText = imei + ";;;0000";
			productSetStatus();
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Derives the expected code. The first PID-length bytes of the 17-digit IMEI are XORed with
	 * the product id bytes, then with the first bytes of a date number, and the result is base64
	 * encoded, so the code depends on the current day.
	 */
	private String computeActivationCode() {
		String ret = "";

		String imei = this.genLongIMEIString(sImei);
		byte[] tmpByteAry1 = this.convertStringtoUTF8Byte(imei.toCharArray());
		byte[] tmpByteAryB = this.convertStringtoUTF8Byte(this.PASConfig[0]
				.toCharArray());

		byte[] tmpByteAryA = new byte[tmpByteAryB.length];
		System.arraycopy(tmpByteAry1, 0, tmpByteAryA, 0, tmpByteAryB.length);

		long timeStamp = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		Date today = new Date(timeStamp);
		cal.setTime(today);
		// Year, zero-based month and day are added as integers before conversion, so the text is
		// one number followed by 000000. Only its first PID-length characters are used below.
		String dateStr = (new StringBuffer(String.valueOf(cal.get(Calendar.YEAR)
				+ cal.get(Calendar.MONTH) + cal.get(Calendar.DAY_OF_MONTH))))
				.append("000000").toString();

		byte[] tmpByteAryC = this.XorByteArray(tmpByteAryB, tmpByteAryA);
		byte[] tmpByteAry2 = dateStr.getBytes();
		byte[] tmpByteAryD = new byte[tmpByteAryC.length];
		System.arraycopy(tmpByteAry2, 0, tmpByteAryD, 0, tmpByteAryD.length);

		tmpByteAryA = this.XorByteArray(tmpByteAryC, tmpByteAryD);

		byte[] tmpByteAryE = base64Encode(tmpByteAryA);
		ret = this.convertUTF8ByteToString(tmpByteAryE);

		return ret;
	}

	private boolean productSetStatus() {
		boolean ret = false;
		boolean DEBUG = false;

		messageText.length();

		// Every candidate reply is appended to slot 12 before validation, including replies that
		// are later rejected.
		addReceivedMessage(messageText);

		// A reply has four semicolon fields: IMEI, a flag, a transaction id and a fee. For
		// example, <imei>;;T1;0020 with 0 paid raises the paid fee to 20 and, because the flag is
		// empty, writes the activated marker.
		String[] parameters = split(messageText, ";");

		if (parameters.length == 4) {
			// check imei
			String imeiStr = genLongIMEIString(sImei);

			if (imeiStr.trim().equals((parameters[0]).trim())) {
				try {
					// parameters[1] tells whether this is a reactivation
					if (parameters[1].equals("react")) {
						paidFee(productPrice);
					} else {
						paidFee();
						this.paidFee = this.paidFee
								+ Integer.parseInt(parameters[3].trim());
						paidFee(this.paidFee);
					}

					// Only an empty flag activates; a react reply updates the fee but returns
					// false.
					if (parameters[1].equals("")) {
						this.productSetActivated();
						ret = true;
					}

					String tmpPaidFee = (new StringBuffer()).append(
							this.paidFee).toString();

					tmpNoOfReceivedSMS++;

					sPrice.trim().equals(tmpPaidFee.trim());
				} catch (NumberFormatException e) {
					// A fee field that is not a number skips the fee update and activation; the
					// fee comparison below still runs.
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for every reply, matching or not; COMPLETED is only set here when showWarrenty
		// is on.
		if (this.paidFee >= productPrice) {

			if (showWarrenty) {
				pasClientStatus(COMPLETED);
				if(showWarrenty){
					showWarrenty();
				}
			}
		}

		return ret;
	}

	protected boolean checkPaidFee() {

		boolean ret = true;

		return ret;
	}

	private void productActivate() {

		int tmpIntA = 0;

		// Runs on the worker thread started from commandAction. The status in slot 8 decides
		// whether this is a fresh start or a retry; any other status skips the calculation but
		// still sends.
		switch (pasClientStatus()) {
		case NOTSTARTED:
			pasClientStatus(INPROGRESS);
			inProgress = true;

			firstTimeSeal(NOTFIRSTTIME);
			this.paidFee();
			// The message count is the price divided into MAXMTPRICE steps and rounded up by the
			// remainder test. For example, price 50 with nothing paid gives 50 / 20 = 2 and a
			// remainder of 50 - 40 = 10, so 3 messages.
			this.totalNoOfMessage = (this.productPrice - this.paidFee)
					/ MAXMTPRICE;

			tmpIntA = this.productPrice - this.totalNoOfMessage * MAXMTPRICE;

			if (tmpIntA > 0) {
				this.totalNoOfMessage++;
			}

			this.totalNoOfMessage(this.totalNoOfMessage);

			this.outstandingFee = this.productPrice;

			break;
		case INPROGRESS:

			// A retry after full payment ends the flow and stops the retry timer instead of
			// sending again.
			if ((this.paidFee >= productPrice) && (this.paidFee > 0)) {
				pasClientStatus(COMPLETED);
				aTimer.cancel();
				return;
			}

			this.paidFee();
			this.outstandingFee = (this.productPrice - this.paidFee);
			// For example, with price 50 and 20 paid, the outstanding 30 gives 1 message; then 20
			// paid minus 1 * 20 is 0, so the count stays 1.
			this.totalNoOfMessage = (this.outstandingFee / MAXMTPRICE);
			this.totalNoOfMessage(this.totalNoOfMessage);

			tmpIntA = (this.paidFee - this.totalNoOfMessage * MAXMTPRICE);

			if (tmpIntA > 0) {
				this.totalNoOfMessage++;
			}

			this.totalNoOfMessage(this.totalNoOfMessage);

			break;
		default:
			break;
		}

		// Switches back to the caller's screen before any network work starts.
		parentDisplay.setCurrent(parentMenu);
		String AMSConnection = this.amsConnection();

		// With no route for replies, the attempt is abandoned and the state reset without
		// scheduling retries.
		if (AMSConnection.equals(NOPUSH)) {
			pasClientStatus(NOTSTARTED);
			inProgress = false;
			return;

		} else {

			String[] wholeMessage = this.compileMessage(AMSConnection);

			switch (Mode) {
			case HTTPMODE:
				// HTTP mode is synchronous: request and response complete on this thread, and the
				// response is scanned line by line for an AKEY element.
				httpPublishInboundConnection(wholeMessage);

				byte[] tmpByteAryA = this.httpReceiveConnection();
				String tmpStrA = getAsciiString(tmpByteAryA);

				String[] tmpStrAryA = this.split(tmpStrA, DELIMITER);

				for (int i = 0; i < tmpStrAryA.length; i++) {

					if (tmpStrAryA[i].indexOf("<AKEY>") != -1) {
						tmpStrA = replaceAll(tmpStrAryA[i], "<AKEY>", "");
						tmpStrA = replaceAll(tmpStrA, "</AKEY>", "");
						try {
							// If decryption throws, the raw element text goes to productSetStatus
							// unchanged, which still requires the IMEI in its first field.
							this.messageText = convertResponseStringToDecryptedString(tmpStrA);
							this.messageText = unPaddingSpace(this.messageText);
						} catch (Exception e) {
							this.messageText = tmpStrA;
						}

						if (this.productSetStatus()) {
							this.showActivatedRestartPage();
						}
					}
				}

				break;
			case SMSMODE:

				String smsResult = "";

				// Sends the single compiled message to the configured number; the reply comes back
				// later through notifyIncomingMessage.
				smsResult = smsSendMessage(wholeMessage, this.smsAddress);

				if (!smsResult.equals(SMSOK)) {
					pasClientStatus(NOTSTARTED);
					inProgress = false;
					showSendSMSProblem();
					return;
				} else {
					pasClientStatus(INPROGRESS);
					// Refreshes timeStamp from slot 6. Once REFRESH_TIME has passed, the sent
					// counter restarts from 0 and a new window starts now; with the default stamp
					// 0, the first send always opens a new window.
					paTimeStamp();

					if (System.currentTimeMillis() > (timeStamp + REFRESH_TIME)) {
						noOfSentSMS = 0;
						numberOfSentSMS(noOfSentSMS);

						timeStamp = System.currentTimeMillis();
						paTimeStamp(timeStamp);
					}

				}

				break;
			default:
				break;
			}

		}

		// Every path that gets this far schedules the retry timer, whatever the transport.
		isRunThru = true;

		if (isRunThru) {
			setResend();
		}
	}

	/**
	 * Sends the warranty text built from the stored replies to the same number used for
	 * activation.
	 */
	private void productWarrenty() {
		String[] message = new String[1];

		message[0] = warrentyMessage();

		String address = this.smsAddress;

		smsSendMessage(message, address);
	}

	private String warrentyMessage() {
		String sReturn = "";
		String sTransaction = "";

		// the last received message carries the transaction id
		sTransaction = this.receivedMessage();

		try {
			// Takes the newest reply, after the last comma, and uses its third semicolon field as
			// transaction id. A reply with fewer than three fields throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			String[] transactions = this.split(sTransaction, ",");
			String[] warrenty = this.split(transactions[transactions.length - 1], ";");
			String transactionId = warrenty[2];

			// The last transactionIdLength characters of the whole reply list are padded to 47
			// characters and encrypted. A list shorter than 10 characters throws, is caught below,
			// and yields an empty message.
			sTransaction = sTransaction.substring(sTransaction.length() - transactionIdLength,
					sTransaction.length());

			String tmpStrA = sTransaction;

			tmpStrA = padToLength(tmpStrA, ENCRYPTED64);
			tmpStrA = convertToEncryptedRequestString(tmpStrA);

			sReturn = padToLength(transactionId, ENCRYPTED44);
			// Result layout: a fixed prefix, the encrypted text, a semicolon, then the transaction
			// id padded with underscores to 31 characters.
			sReturn = "BPIPA30000" + tmpStrA + ";" + sReturn;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return sReturn;
	}

	/**
	 * Plain text that productSetActivated encrypts into slot 0 and that productIsActivated
	 * compares against after decryption.
	 */
	private static String activatedMessage = "ACTIVATED";

	/**
	 * Name of the single RMS store holding all 13 slots.
	 */
	protected static final String PARECORD = "PARECORD";

	boolean isFirstStart;

	protected static final int HTTPMESSAGE = 101;

	protected static final int SMSMESSAGE = 102;

	/**** Keys of the HTTP request */
	protected static final String PNUM = "PNUM";

	/**
	 * Query keys of the HTTP request built by compileMessage.
	 */
	protected static final String AID = "AID";

	protected static final String FEE = "FEE";

	protected static final String TIME = "TIME";

	protected static final String AREQ = "AREQ";

	protected static final String MI = "MI";

	/**
	 * Button captions from label block 0. commandAction compares Command labels with these
	 * strings, so the captions must be distinct for buttons to be told apart.
	 */
	private String okButton;

	private String cancelButton;

	private String aboutButton;

	private String resetButton;

	private String continueButton;

	private String backButton;

	private String acceptButton;

	private String closeButton;

	private String restartButton;

	/**
	 * Label blocks for each screen, assigned in readLabel; element 0 is the id stored in
	 * currentMenu while that screen is shown.
	 */
	private String[] tncMenu;

	private String[] activatedMenu;

	private String[] warrentyMenu;

	private String[] helpMenu;

	private String[] activateProblemMenu;

	private String[] notAbleToReceiveMenu;

	private String[] autoStartProblemMenu;

	private String[] sendSMSProblemMenu;

	private String[] showProductStatusMenu;

	private String[] mainMenu;

	private String[] inprogressMenu;

	private String[] activationFailMenu;

	private String[] showOnceTnCMenu;

	private String[] showRetryMenu;

	private String[] showRestartAppMenu;

	private String[] showDoNotCloseMenu;

	private String[] showHoldReturnKeyMenu;

	private String[] showHoldHangUpKeyMenu;

	private String[] showInputActivationCodeMenu;

	private String[] activationMainMenu;

	private String[] activationFailPage;

	private String[] activatedSuccessfullyMenu;

	private String[] showInputPointCardNumberMenu;

	private String[] invalidPointCardNumber;

	/** Line indexes inside a label block */
	private static final int MENUNO = 0;

	private static final int MENUTITLE = 1;

	private static final int MENUCONTENT = 2;

	private static final int FIELDTITLE = 3;

	private static final int FIELDCONTENT = 4;

	private static final int CHECKBOX = 5;

	private byte[] config;

	public boolean productIsActivated() {
		boolean bResult = true;

		boolean DEBUG = false;

		if (!rsIsExist(PARECORD)) {
			bResult = false;
			return bResult;
		}

		// Slot 0 is decrypted with the key derived from the IMEI, product id and a config key, so
		// the marker only matches when all three are the same as when it was written.
		byte[] readByte = paRecordRead(_0);

		String sDecryptString = null;

		// A missing slot reads as an empty array and means not activated; a decryption exception
		// also counts as not activated.
		if (readByte.length > 0) {
			try {
				sDecryptString = performDecrypt(genKey(), readByte);
			} catch (Exception e) {
				e.printStackTrace();

				return false;
			}

		} else {
			return false;
		}

		bResult = false;

		if (activatedMessage.equals(sDecryptString)) {
			bResult = true;
		}

		return bResult;
	}

	/**
	 * performEncrypt builds a new cipher for this and replaces the cached one that performDecrypt
	 * reuses.
	 */
	private void productSetActivated() {
		byte[] tmpByteAryA = this.performEncrypt(genKey(), activatedMessage);
		paRecordSave(tmpByteAryA, 0);
	}

	/**
	 * Stores text as UTF-8 bytes so the readers can parse it back with convertUTF8ByteToString.
	 */
	private void paRecordSave(String inRecord, int rid) {
		byte[] bytes = convertStringtoUTF8Byte(inRecord.toCharArray());
		paRecordSave(bytes, rid);
	}

	/**
	 * Numbers are stored as decimal text; for example, 8001 becomes the four bytes of the text
	 * 8001.
	 */
	private void paRecordSave(int inRecord, int rid) {
		String text = (new StringBuffer(String.valueOf(inRecord))).toString();
		paRecordSave(text, rid);
	}

	/**
	 * Overwrites slot rid, which is record ID rid + 1, in the existing store. It never creates the
	 * store, so writes made before initPASrs or after rsDelete are dropped with only a stack
	 * trace.
	 */
	private void paRecordSave(byte[] inRecord, int rid) {
		boolean DEBUG = false;

		RecordStore rs = null;
		try {
			// Open record store
			rs = RecordStore.openRecordStore(PARECORD, false);

			// write the record
			rs.setRecord(PARECORDID[rid], inRecord, 0, inRecord.length);

		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {

			// close record store
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					printDebug("paRecordSave():Exception");
				} catch (RecordStoreException e) {
					printDebug("paRecordSave():Exception");

				}
			}

		}
	}

	private byte[] paRecordRead(int rid) {

		boolean DEBUG = false;

		byte[] bPaRecord;

		int[] paid = { PARECORDID[rid] };

		// Failures of any kind come back as an empty outer array and turn into an empty slot,
		// which the parsing readers treat as their default.
		byte[][] bAryPaRecord = rsRead(PARECORD, paid);

		if (bAryPaRecord.length == 0) {
			bPaRecord = new byte[0];

			return bPaRecord;

		} else {
			return bAryPaRecord[0];

		}

	}

	private byte[][] rsRead(String rsName, int[] rids) {
		byte[][] result = new byte[rids.length][];

		if (result.length == 0) {
			return new byte[0][0];
		}

		RecordStore rs = null;

		try {

			// If opening fails, rs stays null and the getRecord call below throws; the second
			// catch turns that into an empty result.
			rs = RecordStore.openRecordStore(rsName, false);

		} catch (RecordStoreFullException openEx) {
			openEx.printStackTrace();

		} catch (RecordStoreNotFoundException openEx) {

			openEx.printStackTrace();
		} catch (RecordStoreException openEx) {

			openEx.printStackTrace();
		}

		try {

			for (int i = 0; i < rids.length; i++) {
				// MIDP returns a copy of the record, or null for a record with no data, which
				// convertUTF8ByteToString reads as empty.
				result[i] = rs.getRecord(rids[i]);
			}

			rs.closeRecordStore();

		} catch (Exception e) {
			return new byte[0][0];
		}

		return result;
	}

	/**
	 * Checks existence by opening without the create flag, so a store that exists but cannot be
	 * opened also reports false.
	 */
	private boolean rsIsExist(String rsName) {
		RecordStore rs = null;
		try {
			// Open record store
			rs = RecordStore.openRecordStore(rsName, false);

			// close record store
			rs.closeRecordStore();

		} catch (Exception e) {

			if (rs != null) {
				try {
					rs.closeRecordStore();

				} catch (Exception closeEx) {

				}
			}

			return false;

		}

		return true;
	}

	/**
	 * Opening with create set makes an empty store if none exists. Errors are ignored, so callers
	 * only notice a failure when later reads come back empty.
	 */
	private void rsCreate(String rsName) {

		try {

			// Open record store
			RecordStore rs = RecordStore.openRecordStore(rsName, true);

			// close record store
			rs.closeRecordStore();

		} catch (Exception e) {

		}
	}

	/**
	 * Ignores failures, including deleting a store that does not exist.
	 */
	private void rsDelete(String rsName) {
		try {
			RecordStore.deleteRecordStore(rsName);

		} catch (Exception e) {

		}
	}

	/**
	 * Adds the records in array order with their offsets and lengths; after a failure midway, the
	 * records already added stay in the store.
	 */
	private void rsAdd(String rsName, byte[][] byteArys, int[] offs, int[] lens) {
		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(rsName, false);

			for (int i = 0; i < byteArys.length; i++) {
				rs.addRecord(byteArys[i], offs[i], lens[i]);
			}

			rs.closeRecordStore();

		} catch (Exception e) {

			if (rs != null) {
				try {
					rs.closeRecordStore();

				} catch (Exception closeEx) {

				}
			}

		}
	}

	/**
	 * Overwrites records by record ID rather than slot index; the IDs in rids pair with byteArys
	 * by position.
	 */
	private void setRecs(String rsName, byte[][] byteArys, int[] rids) {
		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(rsName, false);

			for (int i = 0; i < byteArys.length; i++) {
				rs.setRecord(rids[i], byteArys[i], 0, byteArys[i].length);
			}

			rs.closeRecordStore();

		} catch (Exception e) {

			if (rs != null) {
				try {
					rs.closeRecordStore();

				} catch (Exception closeEx) {

				}
			}

		}
	}

	private boolean validateJADParameter() {
		boolean DEBUG = false;
		boolean bReturn = true;

		try {
			// getConfig also loads the labels, so a missing or short label resource fails
			// validation here as well.
			this.getConfig();

			this.sPid = PASConfig[PID];
			this.sPrice = PASConfig[PPRICE];
			this.sPinfo = PASConfig[PINFO];
			this.sImei = getIMEI();
			this.smsAddress = (new StringBuffer(SMS)).append(
					PASConfig[PASNUMBER]).toString();
			this.hotline = PASConfig[PASHOTLINE];
		} catch (IOException e) {
			bReturn = false;

			return bReturn;
		} catch (Exception e) {
			bReturn = false;
			return bReturn;
		}
		try {
			REFRESH_TIME = Integer.parseInt(PASConfig[REFRESHTIMEINDEX]);

		} catch (Exception e) {
			REFRESH_TIME = 5 * 60 * 1000;
		}

		// The product id must be exactly 8 characters and the price text at most 4. A trailing CR
		// left by the newline split counts towards both lengths.
		if (this.sPid.length() != PIDLENGTH) {
			bReturn = false;
			return bReturn;
		}

		if (this.sPrice.length() > PPRICELENGTH) {
			bReturn = false;
			return bReturn;
		}

		if (!this.sPrice.equals("0000")) {
			try {
				// Zeros are removed before parsing, so 0150 parses as 15. The all-zero price is
				// skipped because stripping it leaves nothing to parse, and only a negative or
				// unparseable value fails.
				int iTmpPrice = Integer.parseInt(replaceAll(replaceAll(
						replaceAll(this.sPrice, "\r", ""), "\n", ""), "0", ""));

				if (iTmpPrice < 0) {
					bReturn = false;
					return bReturn;
				}
			} catch (Exception e) {
				bReturn = false;
				return bReturn;
			}
		}

		try {
			// The product info must survive base64 decoding and bit reversal; an empty or
			// undecodable value throws and fails validation.
			byte[] bResult = base64Decode(convertStringtoUTF8Byte(sPinfo
					.toCharArray()));
			bResult = reverseBit(bResult);
			new String(bResult);

		} catch (Exception e) {
			e.printStackTrace();

			bReturn = false;
			return bReturn;
		}

		try {
			// The IMEI must keep at least 17 characters after dashes are removed, and those last
			// 17 must form a number, because genKey and getActivationKey rely on it.
			String sT = genLongIMEIString(this.sImei);
			Long.parseLong(sT);

		} catch (Exception e) {
			bReturn = false;
			return bReturn;
		}

		return bReturn;

	}

	private String[] compileMessage(String connectionString) {

		if (connectionString == "") {
			connectionString = SMS + ":" + PASConfig[PASPORT];
		}

		String[] sReturn = new String[1];

		String tmpString = "";

		String messagetype = "";

		String pid = "";

		String pprice = "";

		String pinfo = "";

		String simei = "";

		String locale = "";

		String platform = "";

		String encryptedInformation = "";
		// Code for point card
		String pointCardMessage = "";

		// The price is zero-padded on the left to 4 digits; for example, 50 becomes 0050.
		pprice = "" + productPrice;

		for (int i = pprice.length(); i < PPRICELENGTH; i++) {
			pprice = "0" + pprice;
		}

		// Version 2.1 appends a space after the padded type, making the type field 7 characters.
		// For example, type AB becomes AB____ followed by a space.
		if ((PASConfig[SMSVERSION]).equals(VERSION21)) {

			messagetype = padToLength(PASConfig[PASTYPE], MESSAGETYPELENGTH)
					+ " ";
		} else {
			messagetype = padToLength(PASConfig[PASTYPE], MESSAGETYPELENGTH);

		}

		// Both the pid and pinfo parts carry the product info text; the product id itself goes
		// into the SMS body as sPid.
		pid = sPinfo;

		pinfo = sPinfo;

		simei = replaceAll(sImei, "IMEI ", "");
		simei = genLongIMEIString(simei);

		// pad a short IMEI with time digits and scramble it with them
		if (simei.length() < IMEILENGTH) {
			// genLongIMEIString yields 17 characters, so the seed is the last 3 digits of the
			// current time. For example, a time ending in 427 gives seed 427: the IMEI is
			// scrambled with row 7 and a rotation of 7, and 427 is appended to reach 20
			// characters.
			int seedLength = IMEILENGTH - simei.length();

			String tmpSeed = (new Long(System.currentTimeMillis())).toString();
			tmpSeed = tmpSeed.substring(tmpSeed.length() - seedLength, tmpSeed
					.length());

			int seed = Integer.parseInt(tmpSeed);

			simei = stupidEncrypt(simei, seed);
			simei = simei + tmpSeed;
		}

		locale = System.getProperty(LOCALE);
		platform = System.getProperty(PLATFORM);

		platform = replaceAll(platform, "SonyEricsson", "SE");

		// The encrypted block holds the product info, the reply route and the hash of the product
		// name. It is padded to 47 characters for 2.0 and to 31 otherwise before encryption.
		encryptedInformation = pinfo + ";" + connectionString + ";"
				+ (PASConfig[PASPRODUCTNAME]).hashCode();

		if ((PASConfig[SMSVERSION]).equals(VERSION20)) {
			encryptedInformation = padToLength(encryptedInformation,
					ENCRYPTED64);
		} else if ((PASConfig[SMSVERSION]).equals(VERSION21)) {
			encryptedInformation = padToLength(encryptedInformation,
					ENCRYPTED44);

		} else {
			encryptedInformation = padToLength(encryptedInformation,
					ENCRYPTED44);
		}

		encryptedInformation = convertToEncryptedRequestString(encryptedInformation);

		// Code for point card
		String pointCardNoMsg = pointCardNo;

		// A point card number of any length other than 15 is sent as 15 zeros.
		if (pointCardNoMsg.trim().equals("")
				|| !(pointCardNoMsg.length() == POINTCARDNOLENGTH)) {
			pointCardNoMsg = "000000000000000";
		}

		if (answerFlag.trim().equals("")
				|| !(answerFlag.length() == 1)) {
			pointCardMessage = NOANSWERFLAG;
		} else {
			pointCardMessage = answerFlag;
		}

		// Information block: product info, locale, platform and message count separated by
		// semicolons, padded with underscores to at least 32 characters.
		String messageInformations = (new StringBuffer(pid)).append(";")
				.append(locale).append(";").append(platform).append(";")
				.append(this.totalNoOfMessage).toString();

		messageInformations = padToLength(messageInformations, 32);

		switch (Mode) {
		case PASClient.HTTPMODE:
			if ((PASConfig[SMSVERSION]).equals(VERSION20)) {
				// HTTP sends the fields as a query string; versions other than 2.0 add the point
				// card number and the answer flag.
				tmpString = (new StringBuffer(PNUM)).append("=")
						.append("98765432").append("&").append(AID).append("=")
						.append(simei).append("&").append(FEE).append("=")
						.append(pprice).append("&").append(TIME).append("=")
						.append(System.currentTimeMillis()).append("&").append(
								AREQ).append("=").append(encryptedInformation)
						.append("&").append(MI).append("=").append(
								messageInformations).toString();
			} else if ((PASConfig[SMSVERSION]).equals(VERSION21)) {
				tmpString = (new StringBuffer(PNUM)).append("=")
						.append("98765432").append("&").append(AID).append("=")
						.append(simei).append("&").append(FEE).append("=")
						.append(pprice).append("&").append(TIME).append("=")
						.append(System.currentTimeMillis()).append("&").append(
								AREQ).append("=").append(encryptedInformation)
						.append("&").append(MI).append("=").append(
								messageInformations).append("&").append(
								"PTCNO").append("=").append(pointCardNoMsg)
						.append("&").append("FLAG").append("=").append(
								pointCardMessage).toString();
			} else {
				tmpString = (new StringBuffer(PNUM)).append("=")
						.append("98765432").append("&").append(AID).append("=")
						.append(simei).append("&").append(FEE).append("=")
						.append(pprice).append("&").append(TIME).append("=")
						.append(System.currentTimeMillis()).append("&").append(
								AREQ).append("=").append(encryptedInformation)
						.append("&").append(MI).append("=").append(
								messageInformations).append("&").append(
								"PTCNO").append("=").append(pointCardNoMsg)
						.append("&").append("FLAG").append("=").append(
								pointCardMessage).toString();
			}

			sReturn[0] = tmpString;
			break;
		case PASClient.SMSMODE:

			if ((PASConfig[SMSVERSION]).equals(VERSION20)) {
				// The SMS body is the fields concatenated without separators. Their order is type,
				// 20-character IMEI block, 4-digit price, product id, encrypted block and
				// information block. Versions other than 2.0 append 15 card digits and a
				// one-character flag.
				tmpString = messagetype + simei + pprice + sPid
						+ encryptedInformation + messageInformations;
			} else if ((PASConfig[SMSVERSION]).equals(VERSION21)) {
				pointCardMessage = pointCardNoMsg + pointCardMessage;

				tmpString = messagetype + simei + pprice + sPid
						+ encryptedInformation + messageInformations
						+ pointCardMessage;

			} else {
				pointCardMessage = pointCardNoMsg + pointCardMessage;

				tmpString = messagetype + simei + pprice + sPid
						+ encryptedInformation + messageInformations
						+ pointCardMessage;

			}

			sReturn[0] = tmpString;

			break;
		default:
			break;
		}

		return sReturn;

	}

	private String getActivationKey() {
		String tmpStrA = genLongIMEIString(sImei);
		long tmpLongA = Long.parseLong(tmpStrA);

		int tmpIntA = (int) (tmpLongA % 10);

		String sReturn = null;

		if ((tmpIntA >= 0) && (tmpIntA < 10)) {
			sReturn = PASConfig[9 + tmpIntA];
		} else {
			sReturn = PASConfig[9];
		}

		return sReturn;
	}

	private void getConfig() throws IOException {
		/** Read the config parameters */
		boolean DEBUG = false;

		byte[] byConfig = null;
		String sConfig = "";

		byConfig = readFile(CONFIGFILE);
		sConfig = convertUTF8ByteToString(byConfig);

		this.split(sConfig, DELIMITER);
		// Each newline starts a new config line, so the indexes PID to PAFIRSTRESTART count lines
		// from 0; empty lines keep their position.
		this.PASConfig = split(sConfig, DELIMITER);

		readLabel();

		return;
	}

	private void readLabel() throws IOException {
		boolean DEBUG = false;

		byte[] byLabel = null;

		String locale = System.getProperty(LOCALE);

		locale = locale.toLowerCase();

		try {
			byLabel = readFile("/" + locale);
		} catch (Exception e) {

			// In the zh and en branches, a second failure propagates as an exception and fails
			// validation. For other locales it is swallowed, the label text becomes empty, and the
			// caption lookups below then throw.
			if (locale.indexOf("zh") >= 0) {
				try {
					byLabel = readFile("/" + this.PASConfig[PASLABELFILE]);
				} catch (Exception ex) {
					byLabel = readFile("/" + this.PASConfig[PASLABELFILE]);
				}

			} else if (locale.indexOf("en") >= 0) {

				try {
					byLabel = readFile("/" + this.PASConfig[PASLABELFILE]);
				} catch (Exception ex) {
					byLabel = readFile("/" + this.PASConfig[PASLABELFILE]);
				}
			} else {
				try {
					byLabel = readFile("/" + this.PASConfig[PASLABELFILE]);
				} catch (Exception ex) {

				}
			}
		}

		String sLabel = convertUTF8ByteToString(byLabel);

		String delimiter = DELIMITER + DELIMITER;

		// Blocks are split at a blank line and lines at a newline; for example, the text a, b,
		// blank line, c gives the blocks [a, b] and [c].
		String[] labelBlocks = this.split(sLabel, delimiter);
		String[][] labelLines = new String[labelBlocks.length][];

		for (int i = 0; i < labelBlocks.length; i++) {
			labelLines[i] = this.split(labelBlocks[i], DELIMITER);

		}

		this.PASLabel = labelLines;

		// Command Button Names
		okButton = this.PASLabel[MENUNO][0];
		// Block 0 lists the nine button captions in a fixed order: OK, cancel, reset, continue,
		// back, about, accept, close, restart.
		cancelButton = this.PASLabel[MENUNO][1];
		resetButton = this.PASLabel[MENUNO][2];
		continueButton = this.PASLabel[MENUNO][3];
		backButton = this.PASLabel[MENUNO][4];

		aboutButton = this.PASLabel[MENUNO][5];
		acceptButton = this.PASLabel[MENUNO][6];
		closeButton = this.PASLabel[MENUNO][7];
		restartButton = this.PASLabel[MENUNO][8];

		// Menu Content; S60 devices use a second set of labels
		int labelNum = 24;
		// When PlatformInformation_S60.isS60 reports true, the 24 screen blocks are read from 25
		// to 48 instead of 1 to 24, so the label file needs both sets; block 0 is shared.
		int labelIndexOffset = 0;
		if( PlatformInformation_S60.isS60(platformInformation)){
			labelIndexOffset = labelNum;
		}else{
			labelIndexOffset = 0;
		}
		this.mainMenu = this.PASLabel[labelIndexOffset + 1];

		this.tncMenu = this.PASLabel[labelIndexOffset + 2];

		this.activatedMenu = this.PASLabel[labelIndexOffset + 3];

		this.warrentyMenu = this.PASLabel[labelIndexOffset + 4];

		this.helpMenu = this.PASLabel[labelIndexOffset + 5];

		this.activateProblemMenu = this.PASLabel[labelIndexOffset + 6];

		this.notAbleToReceiveMenu = this.PASLabel[labelIndexOffset + 7];

		this.autoStartProblemMenu = this.PASLabel[labelIndexOffset + 8];

		this.sendSMSProblemMenu = this.PASLabel[labelIndexOffset + 9];

		this.showProductStatusMenu = this.PASLabel[labelIndexOffset + 10];

		this.inprogressMenu = this.PASLabel[labelIndexOffset + 11];

		this.activationFailMenu = this.PASLabel[labelIndexOffset + 12];

		this.showOnceTnCMenu = this.PASLabel[labelIndexOffset + 13];

		this.showRetryMenu = this.PASLabel[labelIndexOffset + 14];

		this.showRestartAppMenu = this.PASLabel[labelIndexOffset + 15];

		this.showDoNotCloseMenu = this.PASLabel[labelIndexOffset + 16];

		this.showHoldReturnKeyMenu = this.PASLabel[labelIndexOffset + 17];

		this.showHoldHangUpKeyMenu = this.PASLabel[labelIndexOffset + 18];

		this.showInputActivationCodeMenu = this.PASLabel[labelIndexOffset + 19];

		this.activationMainMenu = this.PASLabel[labelIndexOffset + 20];

		this.activationFailPage = this.PASLabel[labelIndexOffset + 21];

		this.activatedSuccessfullyMenu = this.PASLabel[labelIndexOffset + 22];

		this.showInputPointCardNumberMenu = this.PASLabel[labelIndexOffset + 23];

		this.invalidPointCardNumber = this.PASLabel[labelIndexOffset + 24];

		// The secondary buttons get CANCEL type on that platform and ITEM elsewhere, and the
		// numbers are MIDP priorities. Type and priority only affect placement, since
		// commandAction tells commands apart by label.
		if( PlatformInformation_S60.isS60(platformInformation)){
			cancelCommand = new Command(cancelButton, Command.CANCEL, 2);
			aboutCommand = new Command(aboutButton, Command.CANCEL, 6);
			okCommand = new Command(okButton, Command.OK, 1);
			resetCommand = new Command(resetButton, Command.CANCEL, 5);
			continueCommand = new Command(continueButton,
					Command.OK, 4);
			backCommand = new Command(backButton, Command.CANCEL, 3);
			acceptCommand = new Command(acceptButton, Command.OK, 7);
			closeCommand = new Command(closeButton, Command.CANCEL, 5);
			restartCommand = new Command(restartButton,
					Command.OK, 1);
		} else {
			cancelCommand = new Command(cancelButton, Command.ITEM, 2);
			aboutCommand = new Command(aboutButton, Command.ITEM, 6);
			okCommand = new Command(okButton, Command.OK, 1);
			resetCommand = new Command(resetButton, Command.ITEM, 5);
			continueCommand = new Command(continueButton,
					Command.OK, 4);
			backCommand = new Command(backButton, Command.ITEM, 3);
			acceptCommand = new Command(acceptButton, Command.OK, 7);
			closeCommand = new Command(closeButton, Command.ITEM, 5);
			restartCommand = new Command(restartButton,
					Command.OK, 1);
		}

	}

	private String getIMEI() {
		String sReturn = "";

		if ((PASConfig[BRAND].trim()).equals(SONYERICSSON)) {
			sReturn = System.getProperty(this.SEIMEI);
		} else if ((PASConfig[BRAND].trim()).equals(NOKIAS40)) {
			sReturn = System.getProperty(this.NOKIAS40IMEI);

			if (sReturn == null || sReturn.equals("")) {
				sReturn = System.getProperty(this.NOKIAIMEI);
			}

		} else if ((PASConfig[BRAND].trim()).equals(NOKIAS60)) {
			sReturn = System.getProperty(this.NOKIAS60IMEI);

			if (sReturn == null || sReturn.equals("")) {
				sReturn = System.getProperty(this.NOKIAIMEI);
			}
		} else if ((PASConfig[BRAND].trim()).equals(SAMSUNG)) {
			sReturn = System.getProperty(this.SAMSUNGIMEI);
		} else if ((PASConfig[BRAND].trim()).equals(MOTOROLA)) {
			sReturn = System.getProperty(this.MOTOROLAIMEI1);

			if (sReturn == null || sReturn.equals("")) {
				sReturn = System.getProperty(this.MOTOROLAIMEI2);
			}
		} else if ((PASConfig[BRAND].trim()).equals(SIEMENS)) {
			sReturn = System.getProperty(this.SIEMENSIMEI);
		} else if ((PASConfig[BRAND].trim()).equals(SHARP)) {
		} else if ((PASConfig[BRAND].trim()).equals(TOSHIBA)) {
		}

		// A null result is replaced by a fixed 17-digit number, so genLongIMEIString and the
		// numeric check still succeed; an empty string is not replaced.
		if (sReturn == null) {
			sReturn = "98765432109876543";
		}

		return sReturn;
	}

	/**
	 * Shared static buffer reused by every readFile call. It is reset before each read and copied
	 * out by toByteArray, so the returned arrays do not share storage.
	 */
	static ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();

	/**
	 * A missing resource makes getResourceAsStream return null and the read throw
	 * NullPointerException, which the callers catch as a general exception.
	 */
	private byte[] readFile(String filename) throws IOException {

		InputStream is = getClass().getResourceAsStream(filename);

		fileBuffer.reset();

		int ch = 0;

		while ((ch = is.read()) != -1) {
			fileBuffer.write(ch);
		}

		is.close();

		byte[] buffer = fileBuffer.toByteArray();

		return buffer;
	}

	/**
	 * UTF-8 decoder in which the high bits of the lead byte give the sequence length. A truncated
	 * or malformed sequence becomes ? for that lead byte. For example, bytes C3 A9 give (0x03 <<
	 * 6) | 0x29 = U+00E9. Null input gives the empty string.
	 */
	private String convertUTF8ByteToString(byte[] inbytes) {
		StringBuffer buff = null;
		char tmpbyte = 0;

		if (inbytes == null)
			return "";

		buff = new StringBuffer(inbytes.length);
		for (int i = 0; i < inbytes.length; i++) {
			if ((inbytes[i] & 0x80) == 0) {
				tmpbyte = (char) inbytes[i];
				buff.append(new Character(tmpbyte));
			} else if ((inbytes[i] & 0xe0) == 0xc0) {
				if (inbytes.length > (i + 1)
						&& (inbytes[i + 1] & 0xc0) == 0x80) {
					tmpbyte = (char) ((((char) (inbytes[i] & 0x1f)) << 6) | ((char) (inbytes[i + 1] & 0x3f)));
					buff.append(new Character(tmpbyte));
					i++;
				} else
					buff.append("?");
			} else if ((inbytes[i] & 0xf0) == 0xe0) {
				if (inbytes.length > (i + 2) && (inbytes[i + 1] & 0xc0) == 0x80
						&& (inbytes[i + 2] & 0xc0) == 0x80) {
					tmpbyte = (char) ((((char) (inbytes[i] & 0x0f)) << 12)
							| (((char) (inbytes[i + 1] & 0x3f)) << 6) | ((char) (inbytes[i + 2] & 0x3f)));
					buff.append(new Character(tmpbyte));
					i += 2;
				} else
					buff.append("?");
			} else if ((inbytes[i] & 0xf8) == 0xf0) {
				if (inbytes.length > (i + 3) && (inbytes[i + 1] & 0xc0) == 0x80
						&& (inbytes[i + 2] & 0xc0) == 0x80
						&& (inbytes[i + 3] & 0xc0) == 0x80) {
					tmpbyte = (char) ((((char) (inbytes[i] & 0x07)) << 18)
							| (((char) (inbytes[i + 1] & 0x3f)) << 12)
							| (((char) (inbytes[i + 2] & 0x3f)) << 6) | ((char) (inbytes[i + 3] & 0x3f)));
					buff.append(new Character(tmpbyte));
					i += 3;
				} else
					buff.append("?");
			} else if ((inbytes[i] & 0xfc) == 0xf8) {
				if (inbytes.length > (i + 4) && (inbytes[i + 1] & 0xc0) == 0x80
						&& (inbytes[i + 2] & 0xc0) == 0x80
						&& (inbytes[i + 3] & 0xc0) == 0x80
						&& (inbytes[i + 4] & 0xc0) == 0x80) {
					tmpbyte = (char) ((((char) (inbytes[i] & 0x03)) << 24)
							| (((char) (inbytes[i + 1] & 0x3f)) << 18)
							| (((char) (inbytes[i + 2] & 0x3f)) << 12)
							| (((char) (inbytes[i + 3] & 0x3f)) << 6) | ((char) (inbytes[i + 4] & 0x3f)));
					buff.append(new Character(tmpbyte));
					i += 4;
				} else
					buff.append("?");
			} else if ((inbytes[i] & 0xfe) == 0xfc) {
				if (inbytes.length > (i + 5) && (inbytes[i + 1] & 0xc0) == 0x80
						&& (inbytes[i + 2] & 0xc0) == 0x80
						&& (inbytes[i + 3] & 0xc0) == 0x80
						&& (inbytes[i + 4] & 0xc0) == 0x80
						&& (inbytes[i + 5] & 0xc0) == 0x80) {
					tmpbyte = (char) ((((char) (inbytes[i] & 0x03)) << 30)
							| (((char) (inbytes[i + 1] & 0x3f)) << 24)
							| (((char) (inbytes[i + 2] & 0x3f)) << 18)
							| (((char) (inbytes[i + 3] & 0x3f)) << 12)
							| (((char) (inbytes[i + 4] & 0x3f)) << 6) | ((char) (inbytes[i + 5] & 0x3f)));
					buff.append(new Character(tmpbyte));
					i += 5;
				} else
					buff.append("?");
			} else
				buff.append("?");
		}
		if (buff == null)
			return null;
		else
			return buff.toString();
	}

	/**
	 * A char has 16 bits, so each one encodes into 1 to 3 bytes; for example, U+00E9 gives C3 A9.
	 * The six-bytes-per-char buffer is trimmed to the used length at the end, and null input gives
	 * null.
	 */
	private byte[] convertStringtoUTF8Byte(char[] inchars) {

		byte[] tmpbytes = null;
		byte[] returnbytes = null;
		int len = 0;

		if (inchars == null)
			return null;

		tmpbytes = new byte[inchars.length * 6];

		for (int i = 0; i < inchars.length; i++) {
			if ((inchars[i] >> 7) == 0) {
				tmpbytes[len] = (byte) (inchars[i] & 0x7f);
				len++;
			} else if ((inchars[i] >> 11) == 0) {

				tmpbytes[len] = (byte) (0xc0 | ((inchars[i] >> 6) & 0x1f));
				tmpbytes[len + 1] = (byte) (0x80 | ((inchars[i]) & 0x3f));
				len += 2;

			} else if ((inchars[i] >> 16) == 0) {
				tmpbytes[len] = (byte) (0xe0 | ((inchars[i] >> 12) & 0x0f));
				tmpbytes[len + 1] = (byte) (0x80 | ((inchars[i] >> 6) & 0x3f));
				tmpbytes[len + 2] = (byte) (0x80 | ((inchars[i]) & 0x3f));
				len += 3;

			} else if ((inchars[i] >> 21) == 0) {

				tmpbytes[len] = (byte) (0xf0 | ((inchars[i] >> 18) & 0x07));
				tmpbytes[len + 1] = (byte) (0x80 | ((inchars[i] >> 12) & 0x3f));
				tmpbytes[len + 2] = (byte) (0x80 | ((inchars[i] >> 6) & 0x3f));
				tmpbytes[len + 3] = (byte) (0x80 | ((inchars[i]) & 0x3f));
				len += 4;

			} else if ((inchars[i] >> 26) == 0) {
				tmpbytes[len] = (byte) (0xf8 | ((inchars[i] >> 24) & 0x03));
				tmpbytes[len + 1] = (byte) (0x80 | ((inchars[i] >> 18) & 0x3f));
				tmpbytes[len + 2] = (byte) (0x80 | ((inchars[i] >> 12) & 0x3f));
				tmpbytes[len + 3] = (byte) (0x80 | ((inchars[i] >> 6) & 0x3f));
				tmpbytes[len + 4] = (byte) (0x80 | ((inchars[i]) & 0x3f));
				len += 5;

			} else if ((inchars[i] >> 31) == 0) {
				tmpbytes[len] = (byte) (0xfc | ((inchars[i] >> 30) & 0x01));
				tmpbytes[len + 1] = (byte) (0x80 | ((inchars[i] >> 24) & 0x3f));
				tmpbytes[len + 2] = (byte) (0x80 | ((inchars[i] >> 18) & 0x3f));
				tmpbytes[len + 3] = (byte) (0x80 | ((inchars[i] >> 12) & 0x3f));
				tmpbytes[len + 4] = (byte) (0x80 | ((inchars[i] >> 6) & 0x3f));
				tmpbytes[len + 5] = (byte) (0x80 | ((inchars[i]) & 0x3f));
				len += 6;
			}
		}

		returnbytes = new byte[len];
		System.arraycopy(tmpbytes, 0, returnbytes, 0, len);
		tmpbytes = null;

		return returnbytes;
	}

	/**
	 * Splits at every occurrence of the delimiter and keeps empty and trailing fields. For
	 * example, a;;b gives a, an empty field and b, a; gives a and an empty field, and text without
	 * the delimiter gives one element. The delimiter must not be empty.
	 */
	private String[] split(String source, String delimitor) {
		Vector tmpResult = new Vector();

		int currentLen = 0;
		int result = 0;

		while (result > -1) {
			result = source.indexOf(delimitor, currentLen);

			if (result >= currentLen) {
				tmpResult.addElement(source.substring(currentLen, result));
				currentLen = result + delimitor.length();
			}
		}
		tmpResult
				.addElement(source.substring(currentLen, source.length()));

		String[] resultStrAry = new String[tmpResult.size()];
		for (int i = 0; i < resultStrAry.length; i++) {
			resultStrAry[i] = (String) tmpResult.elementAt(i);
		}

		return resultStrAry;
	}

	/**
	 * Encoding alphabet of the base64 variant used for request and reply strings; the encoder pads
	 * with * rather than =.
	 */
	private static final byte[] BASE64ENCODECHAR = { (byte) 'A', (byte) 'B',
			(byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
			(byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
			(byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q',
			(byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V',
			(byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a',
			(byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
			(byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k',
			(byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
			(byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
			(byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
			(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
			(byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
			(byte) '.', (byte) '/' };

	/**
	 * String form that works on the low byte of each char. Empty input yields null, because the
	 * byte form returns null and the String constructor then throws.
	 */
	private String base64Encode(String raw) {
		String ret = null;
		try {
			ret = new String(base64Encode(getAsciiByte(raw)));
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Same low-byte conversion; errors and empty input give null.
	 */
	private String base64Decode(String raw) {
		String ret = null;
		try {
			ret = new String(base64Decode(getAsciiByte(raw)));

		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Each 3 input bytes become 4 alphabet characters. A final single byte gives 2 characters and
	 * **, and two final bytes give 3 characters and *, so 4 bytes encode to 8 characters. Null or
	 * empty input returns null.
	 */
	private static byte[] base64Encode(byte[] bin) {
		if (bin == null || bin.length == 0)
			return null;
		byte[] encodebyte = null;

		ByteArrayInputStream in = new ByteArrayInputStream(bin);
		int length = 0;
		int mod;
		int[] inBuffer = new int[3];
		try {
			length = bin.length;
			// The stream is presized to the padded output length; for example, 4 bytes round up to
			// 6 and give capacity 8.
			if ((mod = length % 3) != 0)
				length += (3 - mod);
			length = length * 4 / 3;

			ByteArrayOutputStream out = new ByteArrayOutputStream(length);
			boolean done = false;

			while (!done && (inBuffer[0] = in.read()) != -1) {
				inBuffer[1] = in.read();
				inBuffer[2] = in.read();

				out.write(BASE64ENCODECHAR[inBuffer[0] >> 2]);
				if (inBuffer[1] != -1) {
					out.write(BASE64ENCODECHAR[((inBuffer[0] << 4) & 0x30)
							| (inBuffer[1] >> 4)]);
					if (inBuffer[2] != -1) {
						out.write(BASE64ENCODECHAR[((inBuffer[1] << 2) & 0x3c)
								| (inBuffer[2] >> 6)]);
						out.write(BASE64ENCODECHAR[inBuffer[2] & 0x3F]);
					} else {
						out.write(BASE64ENCODECHAR[((inBuffer[1] << 2) & 0x3c)]);
						out.write('*');
						done = true;
					}
				} else {
					out.write(BASE64ENCODECHAR[(inBuffer[0] << 4) & 0x30]);
					out.write('*');
					out.write('*');
					done = true;
				}
			}

			out.flush();

			encodebyte = out.toByteArray();

			in.close();
			out.close();
		} catch (Exception e) {
		}
		return encodebyte;
	}

	/**
	 * Decoding table built lazily by initBase64Char on the first decode.
	 */
	private static byte[] BASE64DECODECHAR = null;

	/**
	 * Cipher cached for performDecrypt; performEncrypt always replaces it with a new instance.
	 */
	private BufferedBlockCipher cipher;

	private String midletClassName;

	private String pushInfo;

	private final String SOCKETPROTOCOL;

	/**
	 * Sender filter passed to PushRegistry.registerConnection; * accepts any sender.
	 */
	String filter;

	Object senderLock;

	/**
	 * When true, the restart button on the success screen ends the MIDlet through notifyDestroyed.
	 */
	boolean isAutoClose;

	private HttpConnection httpConn;

	private OutputStream os;

	private final String HOST;

	private final String HTTPPROTOCOL;

	private final String httpHeader[][];

	private final String HTTPURL;

	protected int connectionType;

	/**
	 * Reads four symbols at a time and emits up to three bytes. readBase64 skips whitespace,
	 * padding and unknown characters, so decoding ends at the end of the input; for example, 8
	 * symbols give 6 bytes, and 2 symbols plus ** give 1 byte. An exception inside keeps whatever
	 * was decoded so far.
	 */
	private static byte[] base64Decode(byte[] bytes) {

		byte[] encodebyte = null;

		final int ENDOFSTREAM = -1;
		final int BASE64PADDING = -3;

		int length = 0;
		int remainder = 0;
		int curbyte = 0;

		if (BASE64DECODECHAR == null) {
			initBase64Char();
		}

		if ((bytes == null) || (bytes.length == 0)) {
			return null;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		length = bytes.length;
		if ((remainder = length % 4) != 0)
			length += (4 - remainder);
		length = length * 3 / 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		try {
			int[] inBuffer = new int[4];
			boolean done = false;

			// A lone trailing symbol cannot form a byte, so each group needs at least two symbols.
			while (!done
					&& ((inBuffer[0] = readBase64(in)) != ENDOFSTREAM)
					&& ((inBuffer[1] = readBase64(in)) != ENDOFSTREAM)) {
				inBuffer[2] = readBase64(in);
				inBuffer[3] = readBase64(in);

				// shift and mask the bits into their resting place.
				out.write((inBuffer[0] << 2) | (inBuffer[1] >> 4));
				if (inBuffer[2] != ENDOFSTREAM) {
					out.write(((inBuffer[1] << 4) & 0xf0) | (inBuffer[2] >> 2));
					if (inBuffer[3] != ENDOFSTREAM) {
						out.write((inBuffer[2] << 6) | (inBuffer[3]));
					} else {
						done = true;
					}
				} else {
					done = true;
				}
			}
			out.flush();
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	/**
	 * Maps each alphabet byte back to its 6-bit value. All other entries are -1, whitespace is -2
	 * and the two padding characters are -3; readBase64 skips every negative entry.
	 */
	private static void initBase64Char() {
		BASE64DECODECHAR = new byte[127];
		for (int i = 0; i < BASE64DECODECHAR.length; i++) {
			BASE64DECODECHAR[i] = (byte) -1;
		}
		for (int i = 0; i < BASE64ENCODECHAR.length; i++) {
			BASE64DECODECHAR[BASE64ENCODECHAR[i]] = (byte) i;
		}

		// whitespace is skipped, '=' and '*' mark padding
		BASE64DECODECHAR[(int) ' '] = (byte) -2;
		BASE64DECODECHAR[(int) '\n'] = (byte) -2;
		BASE64DECODECHAR[(int) '\r'] = (byte) -2;
		BASE64DECODECHAR[(int) '\t'] = (byte) -2;
		BASE64DECODECHAR[(int) '\f'] = (byte) -2;
		BASE64DECODECHAR[(int) '='] = (byte) -3;
		BASE64DECODECHAR[(int) '*'] = (byte) -3;
	}

	/**
	 * Returns the next symbol value, 0 to 63, skipping any byte whose table entry is negative, or
	 * -1 at the end of input.
	 */
	private static int readBase64(InputStream in) {
		int numPadding = 0;
		int read;
		do {
			try {
				read = in.read();
			} catch (Exception e) {
				read = -1;
			}
			if (read == -1)
				return -1;

			read = BASE64DECODECHAR[(byte) read];
			if (read == -3) {
				numPadding++;
			}
		} while (read <= -1);
		return read;
	}

	// -----------------------------------------------------//
	// -------Reverse Bit Array--------------------------//
	// -----------------------------------------------------//

	private byte[] reverseBit(byte[] bAryOriginal) {
		// Reverses the whole bit string: byte order is reversed and each byte's bits are mirrored.
		// For example, 01 02 becomes 40 80, because 02 mirrors to 40 and moves to the front.
		boolean[] booleanBitValue = new boolean[8];

		byte[] bAryReturn = new byte[bAryOriginal.length];

		for (int i = 0; i < bAryOriginal.length; i++) {
			byte bTmpTransit = 0x01;

			byte bTmp = bAryOriginal[i];

			for (int j = 0; j < 8; j++) {
				if ((bTmp & bTmpTransit) == bTmpTransit) {
					booleanBitValue[j] = true;
				} else {
					booleanBitValue[j] = false;
				}

				bTmpTransit = (byte) (bTmpTransit << 1);
			}

			byte bTmpR = 0x00;

			for (int k = 0; k < 8; k++) {
				if (booleanBitValue[k] == true) {
					bTmpR = (byte) (bTmpR | (byte) (0x01 << (7 - k)));
				}
			}

			bAryReturn[bAryOriginal.length - 1 - i] = bTmpR;

		}

		return bAryReturn;
	}

	/**
	 * Removes every dash and keeps the last 17 characters; for example, a 20-character result
	 * keeps characters 4 to 20. Fewer than 17 characters throws StringIndexOutOfBoundsException,
	 * which validateJADParameter catches.
	 */
	private String genLongIMEIString(String sIn) {
		String sFinalIMEI = "";
		int iStartIndex = 0;
		int iEndIndex = 0;

		boolean bNotEnd = true;

		while (bNotEnd) {
			iEndIndex = sIn.indexOf("-", iStartIndex);

			if (iEndIndex == -1) {
				sFinalIMEI = sFinalIMEI
						+ sIn.substring(iStartIndex, sIn.length());

				bNotEnd = false;
			} else {
				sFinalIMEI = sFinalIMEI
						+ sIn.substring(iStartIndex, iEndIndex);
				iStartIndex = iEndIndex + 1;
			}
		}

		sFinalIMEI = sFinalIMEI.substring(sFinalIMEI.length() - 17);

		return sFinalIMEI;

	}

	/**
	 * Blowfish in CBC mode with padding. The output buffer is sized for the worst case, so after
	 * padding removal its tail holds zero bytes, which become NUL chars that trim strips. A
	 * CryptoException from doFinal, such as bad padding after decrypting with a different key, is
	 * ignored and the text decoded so far is returned.
	 */
	private final String performDecrypt(byte key[], byte cipherText[]) {
		if (cipher == null)
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
					getEngineInstance()));

		cipher.init(false, new KeyParameter(key));
		byte rv[] = new byte[cipher.getOutputSize(cipherText.length)];
		int oLen = cipher
				.processBytes(cipherText, 0, cipherText.length, rv, 0);
		try {
			cipher.doFinal(rv, oLen);
		} catch (CryptoException ce) {
		}

		String result = convertUTF8ByteToString(rv);

		return result.trim();
	}

	/**
	 * The output is padded to a multiple of Blowfish's 8-byte block, and a full block still gains
	 * one block of padding; for example, 5 bytes give 8 and 8 bytes give 16.
	 */
	private final byte[] performEncrypt(byte key[], String plainText) {
		byte ptBytes[] = convertStringtoUTF8Byte(plainText.toCharArray());

		int iTmp;
		iTmp = key.length;

		cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
				getEngineInstance()));

		cipher.getUnderlyingCipher().getAlgorithmName();

		cipher.init(true, new KeyParameter(key));
		byte rv[] = new byte[cipher.getOutputSize(ptBytes.length)];

		int oLen = cipher.processBytes(ptBytes, 0, ptBytes.length, rv, 0);

		try {
			cipher.doFinal(rv, oLen);
		} catch (CryptoException ex) {
		}

		return rv;

	}

	/**
	 * Returns a new engine on each call, so each cipher gets its own instance.
	 */
	private final BlockCipher getEngineInstance() {
		BlockCipher rv = null;
		rv = new BlowfishEngine();

		return rv;
	}

	/**
	 * Builds a 16-byte Blowfish key by XORing three parts. The first is the mirrored first 16 IMEI
	 * digits. The second is the first 7 product id characters, underscores removed, with the first
	 * repeated as the eighth and followed by the mirror of those 8. The third is the first 16
	 * characters of the activation key. A shorter product id or activation key makes the copies
	 * throw, and the key is the same on every call for the same config and IMEI.
	 */
	private byte[] genKey() {
		boolean DEBUG = false;

		String sReturn = genLongIMEIString(sImei); // 17 chars

		// (a) First key: reversed IMEI xor product id and its reverse
		byte[] bTmp1 = this.getAsciiByte(sReturn.trim()); // 17 chars
		byte[] bTmp2 = new byte[16]; // 16 chars

		System.arraycopy(bTmp1, 0, bTmp2, 0, 16);

		bTmp2 = this.reverseBit(bTmp2);

		byte[] bTmp3 = this.getAsciiByte(replaceAll(sPid.trim(), "_", "")); // 8 chars

		byte[] bTmp4 = new byte[8];

		System.arraycopy(bTmp3, 0, bTmp4, 0, 7);
		bTmp4[7] = bTmp4[0];

		byte[] bTmp5 = new byte[8];

		bTmp5 = reverseBit(bTmp4);

		byte[] bTmp6 = new byte[16];

		System.arraycopy(bTmp4, 0, bTmp6, 0, 8);
		System.arraycopy(bTmp5, 0, bTmp6, 8, 8);

		byte[] bTmp7 = XorByteArray(bTmp2, bTmp6);

		// (b) 2nd key: activation key selected by the last IMEI digit
		String activationcode = this.getActivationKey();
		byte[] byteTmpAryA = this.getAsciiByte(activationcode);
		byte[] byteTmpAryB = new byte[16];

		System.arraycopy(byteTmpAryA, 0, byteTmpAryB, 0, 16);

		bTmp7 = XorByteArray(byteTmpAryB, bTmp7);

		return bTmp7;

	}

	/**
	 * XORs position by position; arrays of different lengths give null.
	 */
	private byte[] XorByteArray(byte[] bAry1, byte[] bAry2) {
		byte[] byteArrayReturn = new byte[bAry1.length];

		if (bAry2.length != bAry1.length) {
			return null;
		}

		for (int i = 0; i < bAry1.length; i++) {
			byteArrayReturn[i] = (byte) (bAry1[i] ^ bAry2[i]);
		}

		return byteArrayReturn;
	}

	protected static void printDebug(String message) {
		System.out.println(message);
	}

	protected void printDebug(byte[] bMessage) {
		for (int i = 0; i < bMessage.length; i++) {
			System.out.println(bMessage[i]);
		}
	}

	private String smsRegisterToAMS() {
		String purl = SMS + ":" + PASConfig[PASPORT];
		return purl;
	}

	private void smsReceiveConnection() {
	}

	/*****************************************************************************************************/
	/* SMS Sending */
	/*****************************************************************************************************/
	private String smsSendMessage(String[] message, String address) {
		// Returns SMSFAIL unless a send succeeds; with several messages, the result reflects the
		// last one.
		String sReturn = SMSFAIL;
		MessageConnection smsconn = null;

		for (int i = 0; i < message.length; i++) {
			// keeps closePASClientMessageListener waiting while sending
			bAtomicitySendSaveProtection = true;
			try {
				// A connection is opened per message; the static flag set just above makes
				// closePASClientMessageListener wait until this send completes.
				smsconn = (MessageConnection) Connector.open(address);
				TextMessage txtmessage = (TextMessage) smsconn
						.newMessage(MessageConnection.TEXT_MESSAGE);
				byte[][] tmpMessage = new byte[message.length][];
				txtmessage.setAddress(address);
				txtmessage.setPayloadText(message[i]);
				smsconn.send(txtmessage);

				noOfSentSMS++;
				// Each successful send is counted and persisted at once, so slot 2 keeps the count
				// even if the application ends afterwards.
				paRecordSave(noOfSentSMS, 2);

				if (smsconn != null) {
					try {
						smsconn.close();
					} catch (IOException e) {
					}
				}
				sReturn = SMSOK;
				bAtomicitySendSaveProtection = false;
			} catch (ArrayIndexOutOfBoundsException e) {
				printDebug("ArrayIndexOutOfBoundsException - smsSendMessage");
				sReturn = SMSFAIL;
				bAtomicitySendSaveProtection = false;
			} catch (SecurityException e) {
				sReturn = SMSFAIL;
				bAtomicitySendSaveProtection = false;
				// Permission and I/O failures show the send-problem screen here, and
				// productActivate shows it again for the failed result.
				showSendSMSProblem();
				e.printStackTrace();
			} catch (IOException e) {
				sReturn = SMSFAIL;
				bAtomicitySendSaveProtection = false;
				showSendSMSProblem();
				e.printStackTrace();
			} finally {
				if (smsconn != null) {
					try {
						smsconn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				bAtomicitySendSaveProtection = false;
			}
		}
		bAtomicitySendSaveProtection = false;

		return sReturn;
	}

	/**
	 * Called by the messaging runtime when a push connection has data. It receives one message,
	 * bumps the received count in slot 5, decrypts the payload and hands it to productSetStatus.
	 */
	public void notifyIncomingMessage(MessageConnection conn) {
		try {
			Message message = conn.receive();

			// Reloads the stored count first, so the increment works on the persisted value.
			numberOfReceivedMessage();
			noOfReceivedSMS++;
			numberOfReceivedMessage(noOfReceivedSMS);

			if (message instanceof BinaryMessage) {
				bMessage = (BinaryMessage) message;
				base64Decode(bMessage.getPayloadData());
				try {
					// Characters 4 to 99 of a binary payload, 96 characters in all, hold the
					// encrypted reply; a shorter payload throws here and stops the retry timer.
					String tmpStrA = getAsciiString(bMessage.getPayloadData())
							.substring(4, 100);
					messageText = convertResponseStringToDecryptedString(tmpStrA);
				} catch (Exception e) {
					aTimer.cancel();
				}
			} else if (message instanceof TextMessage) {
				tMessage = (TextMessage) message;
				messageText = convertResponseStringToDecryptedString(tMessage
						.getPayloadText());
			}

			// Underscore padding is removed before the fields are checked.
			messageText = unPaddingSpace(messageText);

			// The restart page appears only for the first reply ever counted; later successful
			// replies update the fee without a screen.
			if (productSetStatus() && numberOfReceivedMessage() == 1) {
				showActivatedRestartPage();
			}
		} catch (SecurityException exp) {
			printDebug("SecurityException in notifyIncomingMessage");
		} catch (Exception exp) {
			printDebug("notifyIncomingMessage - Exception"
					+ exp.getClass().getName() + ":" + exp.getMessage());
		}
	}

	private void destroyParentMIDlet() {
		if (isAutoClose) {
			parentMIDlet.notifyDestroyed();
		}
	}

	/**
	 * Treats any non-empty decryption result as valid.
	 */
	private boolean validateIncomingSMS(byte[] message) {
		boolean bReturn = true;

		String tmpString = performDecrypt(genKey(), message);

		if (tmpString.length() > 0) {
			bReturn = true;
		} else {
			bReturn = false;
		}

		return bReturn;
	}

	private boolean validateIncomingSMS(String message) {
		byte[] tmpMessageByteAry = convertStringtoUTF8Byte(message.toCharArray());
		return validateIncomingSMS(tmpMessageByteAry);
	}

	/**
	 * First serves connections that already have input waiting. If there are none, it opens every
	 * connection registered for this MIDlet. Each opened connection gets this object as listener
	 * and is kept in listeners, and the return value reflects the last connection tried, which is
	 * index 0.
	 */
	private boolean checkPushConnection() {
		connections = PushRegistry.listConnections(true);
		boolean push = false;

		if (connections.length != 0) {
			for (int i = connections.length - 1; i >= 0; i--) {
				try {
					MessageConnection mc = (MessageConnection) Connector
							.open(connections[i]);
					mc.setMessageListener(this);
					listeners.addElement(mc);
					push = true;
				} catch (SecurityException exp) {
					push = false;
				} catch (IOException exp) {
					push = true;
				}
			}
			return push;
		}

		connections = PushRegistry.listConnections(false);

		for (int i = connections.length - 1; i >= 0; i--) {
			try {
				MessageConnection mc = (MessageConnection) Connector
						.open(connections[i]);
				mc.setMessageListener(this);
				listeners.addElement(mc);
				push = true;
			} catch (SecurityException e) {
				push = false;
				printDebug("SecurityException - checkPushConnection");
			} catch (IOException e) {
				String errorMessage = e.getMessage();
				// a connection already in use still delivers messages
				if (errorMessage.trim().toLowerCase().indexOf("already in use") > -1) {
					push = true;
					e.printStackTrace();
				} else {
					push = false;
					e.printStackTrace();
				}
			}
		}

		return push;
	}

	/**
	 * Static handoff between httpPublishInboundConnection, which opens the connection, and
	 * httpReceiveConnection, which reads and closes it; the two must run in that order.
	 */
	private static HttpConnection httpConnection = null;

	/**
	 * Milliseconds used both as the retry delay in setResend and as the window after which showTnC
	 * and productActivate reset their state.
	 */
	private int REFRESH_TIME;

	/**
	 * Replaced with a new Timer on each setResend call, so a cancel in TTask or productActivate
	 * stops only the latest one.
	 */
	private Timer aTimer;

	private TTask tTask;

	protected int timerCounter;

	/**
	 * Reads the whole response byte by byte and closes the connection; with no open connection or
	 * a read error, the result is empty or partial.
	 */
	private byte[] httpReceiveConnection() {
		printDebug("httpReceiveConnection() - start");
		InputStream is = null;
		ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
		int ch = 0;

		if (httpConnection != null) {
			printDebug("read http response");
			try {
				is = httpConnection.openInputStream();

				if (is.available() != -1) {
					while ((ch = is.read()) != -1) {
						responseBuffer.write(ch);
					}
				}
			} catch (IOException e) {
				printDebug("read http response fail");
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException io) {
						io.printStackTrace();
						printDebug("close inputstream fail");
					}
				}
				if (httpConnection != null) {
					try {
						httpConnection.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return responseBuffer.toByteArray();
	}

	/**
	 * Opens a connection to a fixed URL with the message as query string. The output stream is
	 * opened and closed without writing anything, and the response is left for
	 * httpReceiveConnection.
	 */
	private void httpPublishInboundConnection(String[] message) {
		printDebug("httpPublishInboundConnection() - start");

		String hostToPostTo = "http://activation.example/smspa2/pa_request2.jsp?"
				+ message[0];
		OutputStream os = null;

		try {
			if (!hostToPostTo.startsWith(HTTPPROTOCOL)) {
				hostToPostTo = HTTPPROTOCOL + hostToPostTo;
			}

			httpConnection = (HttpConnection) Connector.open(hostToPostTo);
			os = httpConnection.openOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void httpPushTest() {
		String purl = "http://activation.example";
	}

	/**
	 * Opens a datagram server connection on a port the system picks, registers it with the push
	 * registry for this MIDlet class, and returns its address as the reply route; the outcome is
	 * stored in slot 10. Permission or class lookup failures return NOPUSH, and a permission
	 * failure also shows the auto-start problem screen.
	 */
	private String httpRegisterToAMS() {
		String protocol = DATAGRAM;
		String url = protocol;
		String purl = "";

		midletClassName = this.parentMIDlet.getClass().getName();

		try {
			printDebug("httpRegisterToAMS - start");
			UDPDatagramConnection udgc = (UDPDatagramConnection) Connector
					.open(url);
			printDebug("httpRegisterToAMS - ServerSocketConnection");

			url = url + ":" + udgc.getLocalPort();

			printDebug("registerConnection - start");
			printDebug(url + ":" + midletClassName + ":" + filter);
			PushRegistry.registerConnection(url, midletClassName, filter);
			printDebug("registerConnection - end");

			purl = protocol + udgc.getLocalAddress() + ":"
					+ udgc.getLocalPort();

			regToPush = true;
			registryStatus(regToPush);
		} catch (IOException e) {
			// On an I/O failure the route stays empty, which compileMessage replaces with the SMS
			// reply URL.
			if (registryStatus()) {
			}
		} catch (ClassNotFoundException e) {
			purl = NOPUSH;
			regToPush = false;
			registryStatus(regToPush);
			e.printStackTrace();
		} catch (SecurityException e) {
			regToPush = false;
			registryStatus(regToPush);
			showAutoStartProblem();
			purl = NOPUSH;
		}

		return purl;
	}

	/**
	 * Each call starts a new Timer thread. Below MAXATTEMPT it schedules one TTask run after
	 * REFRESH_TIME; otherwise it resets the attempt count and status.
	 */
	private void setResend() {
		aTimer = new Timer();
		tTask = new TTask(this);

		if (resendAttempt < MAXATTEMPT) {
			aTimer.schedule(tTask, REFRESH_TIME);
		} else {
			resendAttempt = 0;
			pasClientStatus(NOTSTARTED);
			inProgress = false;
			aTimer.cancel();
		}
	}

	/** Offers a retry until the activation completes or the attempts run out */
	private static class TTask extends TimerTask {
		final PASClient client;

		public TTask(PASClient client) {
			this.client = client;
		}

		public void run() {
			client.resendAttempt++;

			// Runs on the timer thread. While attempts 1 to 3 are used up and the fee is not
			// covered, it shows the retry screen; paidFee == 0 keeps the prompts coming even for a
			// price of 0. Once the fee is covered, it stops the timer and reports a problem if the
			// activated marker is still missing.
			if (client.resendAttempt <= MAXATTEMPT
					&& (client.paidFee < client.productPrice || client.paidFee == 0)) {
				client.showRetry();
			} else {
				client.aTimer.cancel();

				if (!client.productIsActivated()) {
					client.showActivateProblem();
				}

				client.resendAttempt = 0;
			}
		}
	}

	/**
	 * Static text set to the product id line when the config is invalid.
	 */
	protected static String testMessage = "init test";

	protected String decryptedMessage;

	private Command cancelCommand;

	private Command aboutCommand;

	private Command okCommand;

	private Command resetCommand;

	private Command continueCommand;

	private Command backCommand;

	private Command acceptCommand;

	private Command closeCommand;

	private Command restartCommand;

	/**
	 * Id line of the screen shown last. commandAction compares it with element 0 of each block and
	 * expects it to be set before any command arrives.
	 */
	private String currentMenu;

	/**
	 * Lock held only while a worker thread is created and started.
	 */
	Object obj;

	/**
	 * Casts each byte to a char, so bytes above 127 sign-extend to chars FF80 to FFFF.
	 * getAsciiByte keeps the low byte, so the pair round-trips any byte array.
	 */
	private String getAsciiString(byte[] ascii) {
		char[] asciiChar = new char[ascii.length];

		for (int i = 0; i < ascii.length; i++) {
			asciiChar[i] = (char) ascii[i];
		}

		String result = new String(asciiChar);

		return result;
	}

	private byte[] getAsciiByte(String asciiStr) {
		char[] asciiChar = asciiStr.toCharArray();
		byte[] byteResult = new byte[asciiChar.length];

		for (int i = 0; i < asciiChar.length; i++) {
			byteResult[i] = (byte) asciiChar[i];
		}

		return byteResult;
	}

	/**
	 * Replaces every occurrence and resumes the search after the inserted text, so a replacement
	 * that contains from is not replaced again. For example, replacing _ with nothing in a_b_
	 * gives ab. from must not be empty.
	 */
	private String replaceAll(String input, String from, String to) {
		String finalResult = cloneString(input);

		int currentLen = 0;
		int result = 0;

		StringBuffer sb = new StringBuffer(finalResult);

		result = input.indexOf(from, currentLen);

		while (result > -1) {
			if (result >= currentLen) {
				sb.delete(result, result + from.length());
				sb.insert(result, to);

				currentLen = result + to.length();

				finalResult = sb.toString();

				result = finalResult.indexOf(from, currentLen);
			}
		}

		finalResult = sb.toString();

		return finalResult;
	}

	/**
	 * Char-by-char copy used as the starting text for replaceAll.
	 */
	private String cloneString(String input) {
		char[] inCharArray = input.toCharArray();
		char[] outCharArray = new char[input.length()];

		for (int i = 0; i < inCharArray.length; i++) {
			outCharArray[i] = inCharArray[i];
		}

		String output = new String(outCharArray);

		return output;
	}

	/**
	 * Slot 10 holds PUSH after a successful registration; anything else, including the default 0,
	 * reads as false.
	 */
	private boolean registryStatus() {
		byte[] tmpA = paRecordRead(_10);
		String tmpStrA = convertUTF8ByteToString(tmpA);
		boolean bReturn;

		if (tmpStrA.equals(PUSH)) {
			bReturn = true;
		} else {
			bReturn = false;
		}

		return bReturn;
	}

	private boolean registryStatus(boolean boo) {
		String push = "";

		if (boo) {
			push = PUSH;
		} else {
			push = NOPUSH;
		}

		paRecordSave(push, _10);

		return registryStatus();
	}

	/**
	 * Worker thread body started from the retry and do-not-close screens; the whole activation,
	 * including blocking network I/O, runs here rather than on the UI thread.
	 */
	public void run() {
		productActivate();
	}

	/**
	 * Routes every button press by matching currentMenu against the id line of each screen block,
	 * then the command label against the button captions. The first matching block wins, so two
	 * blocks with the same id would leave the later one unreachable.
	 */
	public void commandAction(Command c, Displayable d) {
		if (currentMenu.equals(mainMenu[0])) {
			// The main menu list must be on screen here, because the selected index is read from
			// the current displayable.
			List menuList = (List) parentDisplay.getCurrent();

			switch (menuList.getSelectedIndex()) {
			case 0:
				showTnC();
				break;
			case 1:
				showProductStatus();
				break;
			case 2:
				showPlatformRequest();
				break;
			default:
				break;
			}
		} else if (currentMenu.equals(showOnceTnCMenu[0])) {
			if (c.getLabel().equals(acceptButton)) {
				// Accepting the one-time terms seals slot 11, so the next showTnC goes on to the
				// regular terms.
				firstTimeSeal(NOTFIRSTTIME);
				showTnC();
			} else if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(inprogressMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(activationFailMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(tncMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				// Only 2.1 terms carry the consent checkbox, so the answer flag is read only then.
				if (PASConfig[SMSVERSION].equals(VERSION21)) {
					answerFlag = getEnteredAnswerFlag();
				}
				// OK on the terms leads to the do-not-close notice, and it is that notice's OK
				// that starts the activation thread.
				showDoNotClose();
			} else if (c.getLabel().equals(cancelButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(activatedMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(warrentyMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				parentDisplay.setCurrent(parentMenu);
			} else if (c.getLabel().equals(cancelButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(helpMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(activateProblemMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(notAbleToReceiveMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showProductStatusMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(sendSMSProblemMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(autoStartProblemMenu[0])) {
			if (c.getLabel().equals(backButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showRetryMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				// Retry starts a fresh activation thread and returns to the caller's screen while
				// it runs.
				synchronized (obj) {
					Thread runner = new Thread(this);
					runner.start();
				}
				parentDisplay.setCurrent(parentMenu);
			} else if (c.getLabel().equals(cancelButton)) {
				showActivateProblem();
			}
		} else if (currentMenu.equals(showRestartAppMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showDoNotCloseMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				synchronized (obj) {
					Thread runner = new Thread(this);
					runner.start();
				}
			}
		} else if (currentMenu.equals(showHoldHangUpKeyMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showHoldReturnKeyMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showInputActivationCodeMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				runActivateProductByActivationCode();
			} else if (c.getLabel().equals(cancelButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(activationMainMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				List menuList = (List) parentDisplay.getCurrent();
				int selectedIndex = menuList.getSelectedIndex();

				// The list index maps to a listItems row, whose second field is the function code
				// after the colon.
				if (listItems[selectedIndex][ITEMFUNCTION].equals(BYPOINTCARD)) {
					showInputPointCardMenu();
				} else if (listItems[selectedIndex][ITEMFUNCTION].equals(BYSMS)) {
					showTnC();
				} else if (listItems[selectedIndex][ITEMFUNCTION].equals(BYCODE)) {
					showInputActivationMenu();
				}
			} else if (c.getLabel().equals(cancelButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(activatedSuccessfullyMenu[0])) {
			// Restart ends the MIDlet when isAutoClose is set; otherwise nothing happens.
			if (c.getLabel().equals(restartButton)) {
				destroyParentMIDlet();
			}
		} else if (currentMenu.equals(activationFailPage[0])) {
			if (c.getLabel().equals(closeButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showInputActivationCodeMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				runActivateProductByActivationCode();
			} else if (c.getLabel().equals(cancelButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(showInputPointCardNumberMenu[0])) {
			if (c.getLabel().equals(okButton)) {
				// Both values are read before validation so that compileMessage sees them; only a
				// number of exactly 15 characters proceeds to the terms.
				pointCardNo = getEnteredPointCardNumber();
				answerFlag = getEnteredAnswerFlag();

				if (checkPointCardNo(pointCardNo)) {
					showTnC();
				} else {
					showInvalidPointCardNumber();
				}
			} else if (c.getLabel().equals(cancelButton)) {
				parentDisplay.setCurrent(parentMenu);
			}
		} else if (currentMenu.equals(invalidPointCardNumber[0])
				&& c.getLabel().equals(okButton)) {
			parentDisplay.setCurrent(parentMenu);
		}
	}

	private static boolean[] selected = null;

	private Displayable parentMenu;

	private TextBox tbPAS;

	/**
	 * Returns Y if any checkbox item is ticked, else N. It reads the checkbox of the screen built
	 * last, so that screen must have had one.
	 */
	private String getEnteredAnswerFlag() {
		String ret = "N";

		selected = new boolean[checkBox.size()];
		checkBox.getSelectedFlags(selected);

		for (int i = 0; i < checkBox.size(); i++) {
			if (selected[i]) {
				ret = "Y";
			}
		}

		return ret;
	}

	/**
	 * An empty or missing entry becomes 15 zeros, which passes the length check in
	 * checkPointCardNo.
	 */
	private String getEnteredPointCardNumber() {
		String ret = "";

		ret = getTextFieldString();

		if (ret == null || ret.equals("")) {
			ret = "000000000000000";
		}

		return ret;
	}

	/** Replaces the placeholders of a label text */
	private String menuContent(String content) {
		String tmpString = content;

		tmpString = replaceAll(tmpString, "%productName%", PASConfig[PASPRODUCTNAME]);
		tmpString = replaceAll(tmpString, "%productPrice%", "" + productPrice);
		tmpString = replaceAll(tmpString, "%hotline%", hotline);
		tmpString = replaceAll(tmpString, "%url%", PASConfig[PASDIRECTURL]);
		// Label files write line breaks as a backslash followed by n, two characters, which become
		// real newlines here.
		tmpString = replaceAll(tmpString, "\\n", "\n");

		return tmpString;
	}

	/**
	 * Chooses the screen for the activation entry from the stored status, after first resetting a
	 * stale session. For NOTSTARTED, the one-time terms, the regular terms, the in-progress notice
	 * and the activated page are tried in that order. The other statuses each map to their own
	 * page.
	 */
	public void showTnC() {
		// With the default stamp 0, the first call always counts as stale and starts a new window.
		timeStamp = paTimeStamp();

		// an activation that was started too long ago is reset
		if (System.currentTimeMillis() > (timeStamp + REFRESH_TIME)) {
			pasClientStatus(NOTSTARTED);
			inProgress = false;
			timeStamp = paTimeStamp(System.currentTimeMillis());
		}

		if (parentMenu != null) {
			switch (pasClientStatus()) {
			case NOTSTARTED: {
				// The one-time terms come first until the seal in slot 11 is set; break leaves the
				// whole switch.
				if (firstTimeSeal() != NOTFIRSTTIME) {
					Form tnc = new Form(showOnceTnCMenu[1]);
					String tmpString = menuContent(showOnceTnCMenu[2]);
					StringItem si = new StringItem("", tmpString);
					tnc.append(si);
					tnc.addCommand(acceptCommand);
					tnc.addCommand(backCommand);
					tnc.setCommandListener(this);
					parentDisplay.setCurrent(tnc);
					currentMenu = showOnceTnCMenu[0];
					break;
				}

				if (!productIsActivated()) {
					Form tnc = new Form(tncMenu[1]);
					String tmpString = menuContent(tncMenu[2]);
					StringItem si = new StringItem("", tmpString);
					tnc.append(si);

					// The consent checkbox starts ticked and replaces any earlier checkbox, which
					// getEnteredAnswerFlag then reads.
					if (PASConfig[SMSVERSION].equals(VERSION21)) {
						checkBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
						checkBox.append(tncMenu[5], null);
						boolean[] selectedFlags = { true };
						checkBox.setSelectedFlags(selectedFlags);
						tnc.append(checkBox);
					}

					tnc.addCommand(okCommand);
					tnc.addCommand(cancelCommand);
					tnc.setCommandListener(this);
					parentDisplay.setCurrent(tnc);
					currentMenu = tncMenu[0];
					break;
				}

				if (inProgress) {
					Form tnc = new Form(null);
					Ticker tick = new Ticker(inprogressMenu[1]);
					tnc.setTicker(tick);
					StringItem si = new StringItem("", menuContent(inprogressMenu[2]));
					tnc.append(si);
					tnc.addCommand(backCommand);
					tnc.setCommandListener(this);
					parentDisplay.setCurrent(tnc);
					currentMenu = inprogressMenu[0];
					break;
				}

				Form tnc = new Form(activatedMenu[1]);
				StringItem si = new StringItem("", menuContent(activatedMenu[2]));
				tnc.append(si);
				tnc.addCommand(okCommand);
				tnc.setCommandListener(this);
				parentDisplay.setCurrent(tnc);
				currentMenu = activatedMenu[0];
				break;
			}
			case INPROGRESS: {
				Form tnc = new Form(null);
				Ticker tick = new Ticker(inprogressMenu[1]);
				tnc.setTicker(tick);
				StringItem si = new StringItem("", menuContent(inprogressMenu[2]));
				tnc.append(si);
				tnc.addCommand(backCommand);
				tnc.setCommandListener(this);
				parentDisplay.setCurrent(tnc);
				currentMenu = inprogressMenu[0];
				break;
			}
			case FAIL: {
				Form tnc = new Form(activationFailMenu[1]);
				StringItem si = new StringItem("", menuContent(activationFailMenu[2]));
				tnc.append(si);
				tnc.addCommand(backCommand);
				tnc.setCommandListener(this);
				parentDisplay.setCurrent(tnc);
				currentMenu = activationFailMenu[0];
				break;
			}
			case COMPLETED: {
				Form tnc = new Form(null);
				Ticker tick = new Ticker(activatedMenu[1]);
				tnc.setTicker(tick);
				StringItem si = new StringItem("", menuContent(activatedMenu[2]));
				tnc.append(si);
				tnc.addCommand(okCommand);
				tnc.setCommandListener(this);
				parentDisplay.setCurrent(tnc);
				currentMenu = activatedMenu[0];
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Shows the activated page, and only while the status is COMPLETED.
	 */
	private void showWarrenty() {
		if (parentMenu != null) {
			switch (pasClientStatus()) {
			case COMPLETED: {
				Form resend = new Form(activatedMenu[1]);
				StringItem si = new StringItem("", menuContent(activatedMenu[2]));
				resend.append(si);
				resend.addCommand(okCommand);
				resend.setCommandListener(this);
				parentDisplay.setCurrent(resend);
				currentMenu = activatedMenu[0];
				break;
			}
			default:
				break;
			}
		}
	}

	private void showHelp() {
		if (parentMenu != null) {
			Form help = new Form(helpMenu[1]);
			StringItem si = new StringItem("", menuContent(helpMenu[2]));
			help.append(si);
			help.addCommand(backCommand);
			help.setCommandListener(this);
			parentDisplay.setCurrent(help);
			currentMenu = helpMenu[0];
		}
	}

	/**
	 * Resets the attempt count, the status and the progress flag even when no screen can be shown.
	 */
	private void showActivateProblem() {
		if (parentMenu != null) {
			Form help = new Form(activateProblemMenu[1]);
			StringItem si = new StringItem("", menuContent(activateProblemMenu[2]));
			help.append(si);
			help.addCommand(backCommand);
			help.setCommandListener(this);
			parentDisplay.setCurrent(help);
			currentMenu = activateProblemMenu[0];
		}

		resendAttempt = 0;
		pasClientStatus(NOTSTARTED);
		inProgress = false;
	}

	/**
	 * Unlike the other screens, the body text is shown without placeholder replacement.
	 */
	private void showNotAbletoReceiveSMSProblem() {
		if (parentMenu != null) {
			Form help = new Form(notAbleToReceiveMenu[1]);
			StringItem si = new StringItem("", notAbleToReceiveMenu[2]);
			help.append(si);
			help.addCommand(backCommand);
			help.setCommandListener(this);
			parentDisplay.setCurrent(help);
			currentMenu = notAbleToReceiveMenu[0];
		}
	}

	private void showSendSMSProblem() {
		if (parentMenu != null) {
			Form help = new Form(sendSMSProblemMenu[1]);
			StringItem si = new StringItem("", menuContent(sendSMSProblemMenu[2]));
			help.append(si);
			help.addCommand(backCommand);
			help.setCommandListener(this);
			parentDisplay.setCurrent(help);
			currentMenu = sendSMSProblemMenu[0];
		}
	}

	private void showAutoStartProblem() {
		if (parentMenu != null) {
			Form help = new Form(autoStartProblemMenu[1]);
			StringItem si = new StringItem("", menuContent(autoStartProblemMenu[2]));
			help.append(si);
			help.addCommand(backCommand);
			help.setCommandListener(this);
			parentDisplay.setCurrent(help);
			currentMenu = autoStartProblemMenu[0];
		}
	}

	/**
	 * The body is the block text plus a colon and an English status word; the combined text passes
	 * through menuContent a second time.
	 */
	public void showProductStatus() {
		if (parentMenu != null) {
			Form help = new Form(showProductStatusMenu[1]);

			boolean status = productIsActivated();
			String statusText = "";

			if (status) {
				statusText = "Activated";
			} else {
				statusText = "Not activated";
			}

			String content = menuContent(showProductStatusMenu[2]) + ":" + statusText;

			StringItem si = new StringItem("", menuContent(content));
			help.append(si);
			help.addCommand(backCommand);
			help.setCommandListener(this);
			parentDisplay.setCurrent(help);
			currentMenu = showProductStatusMenu[0];
		}
	}

	/**
	 * Retry prompt raised by TTask from the timer thread; its OK starts another activation thread.
	 */
	private void showRetry() {
		if (parentMenu != null) {
			Form rt = new Form(showRetryMenu[1]);
			StringItem si = new StringItem("", menuContent(showRetryMenu[2]));
			rt.append(si);
			rt.addCommand(okCommand);
			rt.addCommand(cancelCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = showRetryMenu[0];
		}
	}

	private void showRestartApp() {
		showMenuOk(showRestartAppMenu);
	}

	private void showDoNotClose() {
		showMenuOk(showDoNotCloseMenu);
	}

	private void showHoldReturnKey() {
		showMenuOk(showHoldReturnKeyMenu);
	}

	private void showHoldHangUpKey() {
		showMenuOk(showHoldHangUpKeyMenu);
	}

	private void showMenuOk(String[] menuContent) {
		if (parentMenu != null) {
			Form rt = new Form(menuContent[MENUTITLE]);
			StringItem si = new StringItem("", menuContent(menuContent[MENUCONTENT]));
			rt.append(si);
			rt.addCommand(okCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	/**
	 * Same layout as showMenuOk with a back button instead.
	 */
	private void showMenuBack(String[] menuContent) {
		if (parentMenu != null) {
			Form rt = new Form(menuContent[MENUTITLE]);
			StringItem si = new StringItem("", menuContent(menuContent[MENUCONTENT]));
			rt.append(si);
			rt.addCommand(backCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	/**
	 * Shows the body text as written, the 17-digit IMEI, the product id and a 100-character field.
	 * A title or content line consisting of a single space counts as empty.
	 */
	private void showMenuOkTextFieldWithImeiPid(String[] menuContent) {
		if (parentMenu != null) {
			Form rt = new Form(menuContent[MENUTITLE]);
			StringItem si = new StringItem("", menuContent[MENUCONTENT]);
			StringItem imeiItem = new StringItem("", genLongIMEIString(sImei));
			StringItem productIdItem = new StringItem("", PASConfig[PID]);

			String fieldTitle = "";
			String fieldContent = "";

			if (menuContent.length > FIELDTITLE && !menuContent[FIELDTITLE].equals(" ")) {
				fieldTitle = menuContent[FIELDTITLE];
			}

			if (menuContent.length > FIELDCONTENT && !menuContent[FIELDCONTENT].equals(" ")) {
				fieldContent = menuContent[FIELDCONTENT];
			}

			field = new TextField(fieldTitle, fieldContent, 100, TextField.ANY);

			rt.append(si);
			rt.append(imeiItem);
			rt.append(productIdItem);
			rt.append(field);
			rt.addCommand(okCommand);
			rt.addCommand(cancelCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	private void showMenuOkTextFieldWithCheckBox(String[] menuContent) {
		if (parentMenu != null) {
			Form rt = new Form(menuContent[MENUTITLE]);
			StringItem si = new StringItem("", menuContent(menuContent[MENUCONTENT]));

			String fieldTitle = "";
			String fieldContent = "";

			if (menuContent.length >= 2 && !menuContent[FIELDTITLE].equals(" ")) {
				fieldTitle = menuContent[FIELDTITLE];
			}

			if (menuContent.length >= 3 && !menuContent[FIELDCONTENT].equals(" ")) {
				fieldContent = menuContent[FIELDCONTENT];
			}

			// keep what the user typed before
			if (!fieldText.equals("")) {
				fieldContent = fieldText;
			}

			field = new TextField(fieldTitle, fieldContent, POINTCARDNOLENGTH, TextField.ANY);

			checkBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			checkBox.append(menuContent[CHECKBOX], null);
			boolean[] selectedFlags = { true };
			checkBox.setSelectedFlags(selectedFlags);

			rt.append(si);
			rt.append(field);
			rt.append(checkBox);
			rt.addCommand(okCommand);
			rt.addCommand(cancelCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	private void showListOkCancel(String[] menuContent) {
		if (parentMenu != null) {
			List rt = new List(menuContent[MENUTITLE], List.IMPLICIT);

			// each item line is "text:function"; version 2.0 offers only the first
			listItems = new String[menuContent.length - LISTITEMINDEX][2];

			for (int i = LISTITEMINDEX; i < menuContent.length
					&& (!PASConfig[SMSVERSION].equals(VERSION20) || i <= LISTITEMINDEX); i++) {
				listItems[i - LISTITEMINDEX] = split(menuContent[i], DELIMITER3);
				rt.append(listItems[i - LISTITEMINDEX][ITEMTEXT], null);
			}

			rt.setSelectCommand(null);
			rt.addCommand(okCommand);
			rt.addCommand(cancelCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	private void showMenuClose(String[] menuContent) {
		if (parentMenu != null) {
			Form rt = new Form(menuContent[MENUTITLE]);
			StringItem si = new StringItem("", menuContent(menuContent[MENUCONTENT]));
			rt.append(si);
			rt.addCommand(closeCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	private void showMenuRestart(String[] menuContent) {
		if (parentMenu != null) {
			Form rt = new Form(menuContent[MENUTITLE]);
			StringItem si = new StringItem("", menuContent(menuContent[MENUCONTENT]));
			rt.append(si);
			rt.addCommand(restartCommand);
			rt.setCommandListener(this);
			parentDisplay.setCurrent(rt);
			currentMenu = menuContent[MENUNO];
		}
	}

	/**
	 * Marks the activation COMPLETED and clears the retry state even when no screen can be shown.
	 */
	private void showActivatedRestartPage() {
		if (parentMenu != null) {
			showMenuRestart(activatedSuccessfullyMenu);
		}

		resendAttempt = 0;
		pasClientStatus(COMPLETED);
		inProgress = false;
	}

	/**
	 * A wrong code resets the activation to NOTSTARTED.
	 */
	private void showInvalidActivationCodePage() {
		if (parentMenu != null) {
			showMenuClose(activationFailPage);
		}

		resendAttempt = 0;
		pasClientStatus(NOTSTARTED);
		inProgress = false;
	}

	private void runActivateProductByPointCard() {
		getTextFieldString();
	}

	/**
	 * A null result, when no input screen was built, does nothing.
	 */
	private void runActivateProductByActivationCode() {
		String ac = getTextFieldString();

		if (ac != null) {
			if (activateWithCode(ac)) {
				showActivatedRestartPage();
			} else {
				showInvalidActivationCodePage();
			}
		}
	}

	/**
	 * Also stores the text in fieldText, so the point card screen can prefill it later.
	 */
	private String getTextFieldString() {
		String ret = null;

		if (field != null) {
			ret = field.getString();
			fieldText = ret;
		}

		return ret;
	}

	protected void showInputActivationMenu() {
		showMenuOkTextFieldWithImeiPid(showInputActivationCodeMenu);
	}

	protected void showInputPointCardMenu() {
		showMenuOkTextFieldWithCheckBox(showInputPointCardNumberMenu);
	}

	/**
	 * Only the length is checked; digits are not required.
	 */
	protected boolean checkPointCardNo(String _pointCardNo) {
		boolean ret = true;

		if (_pointCardNo.length() != POINTCARDNOLENGTH) {
			ret = false;
		}

		return ret;
	}

	protected void showInvalidPointCardNumber() {
		showMenuOk(invalidPointCardNumber);
	}

	private void showMainMenu() {
		List menu = new List(mainMenu[1], List.IMPLICIT);

		menu.append(mainMenu[2], null);
		menu.append(mainMenu[3], null);
		menu.append(mainMenu[4], null);

		menu.addCommand(okCommand);
		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		parentDisplay.setCurrent(menu);
		currentMenu = mainMenu[0];
	}

	public void showPlatformRequest() {
		String url = PASConfig[PASDIRECTURL];

		try {
			parentMIDlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		} catch (Exception e) {
		}
	}

	public void PASClose() {
		productIsActivated();
	}

	// one substitution table per seed digit
	private static final char[][] cipherChar = { { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'K' }, { 'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K' },
			{ 'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K' },
			{ 'A', 'Q', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z' },
			{ 'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z' },
			{ 'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K' },
			{ 'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w' },
			{ 'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K' },
			{ 'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm' },
			{ 'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x' } };

	/** Rotates a digit string by the seed and maps each digit through a table */
	private String stupidEncrypt(String originalMessage, int seed) {
		String result = "";

		// Only the last seed digit counts, and 9 is changed to 1. For example, seed 427 uses row 7
		// and a rotation of 7.
		seed = seed % 10;

		if (seed >= 9 || seed < 0) {
			seed = 1;
		}

		char[] ciChar = cipherChar[seed];

		for (int i = 0; i < ciChar.length - 1; i++) {
			for (int o = i + 1; o < ciChar.length; o++) {
				if (i == o) {
					seed = 0;
					ciChar = cipherChar[seed];
				}
			}
		}

		// The first seed characters move to the end in reverse order and the rest shift to the
		// front; for example, 12345 with seed 2 becomes 34521. The seed must not exceed the text
		// length.
		char[] om = originalMessage.toCharArray();
		char[] tmpCharA = new char[om.length];

		// move the beginning to end
		for (int i = 0; i < seed; i++) {
			tmpCharA[om.length - (i + 1)] = om[i];
		}

		// move end to begin
		for (int i = seed; i < om.length; i++) {
			tmpCharA[i - seed] = om[i];
		}

		om = tmpCharA;

		for (int i = 0; i < om.length; i++) {
			String tmpStr = (new StringBuffer()).append(om[i]).toString();
			// Every character must be a digit, which indexes the row; a non-digit throws
			// NumberFormatException.
			int tmpInt = Integer.parseInt(tmpStr);

			result = result + ciChar[tmpInt];
		}

		return result;
	}

	private String stupidDecrypt(String encryptedMessage, int seed) {
		String result = "";
		// Reverse of stupidEncrypt with the same seed rules. The rotation is undone first, so
		// 34521 with seed 2 becomes 12345 again. Then each letter is replaced by the index of its
		// first match in the row, and letters not in the row are dropped.
		seed = seed % 10;

		if (seed >= 9 || seed < 0) {
			seed = 1;
		}

		if (encryptedMessage.length() == 0) {
			return "";
		}

		char[] ciChar = cipherChar[seed];

		for (int i = 0; i < ciChar.length - 1; i++) {
			for (int o = i + 1; o < ciChar.length; o++) {
				if (i == o) {
					seed = 0;
					ciChar = cipherChar[seed];
				}
			}
		}

		char[] em = encryptedMessage.toCharArray();

		char[] tmpCharA = new char[em.length];

		// move end to begin
		for (int i = 0; i < seed; i++) {
			tmpCharA[i] = em[em.length - (i + 1)];
		}

		// move the beginning to end
		for (int i = seed; i < em.length; i++) {
			tmpCharA[i] = em[i - seed];
		}

		em = tmpCharA;

		for (int i = 0; i < em.length; i++) {
			for (int o = 0; o < ciChar.length; o++) {
				if (em[i] == ciChar[o]) {
					result = result + o;
					break;
				}
			}
		}

		return result;
	}

	private void checkAllDataInRs() {
		byte[][] tmpByteAry = rsRead(PARECORD, PARECORDID);

		for (int i = 0; i < tmpByteAry.length; i++) {
			convertUTF8ByteToString(tmpByteAry[i]);
		}

	}

	/**
	 * Static flag raised around each SMS send and polled by closePASClientMessageListener before
	 * it closes connections.
	 */
	private static boolean bAtomicitySendSaveProtection = false;

	// Keys
	public static final int _0 = 0;

	public static final int _1 = 1;

	public static final int _2 = 2;

	public static final int _3 = 3;

	public static final int _4 = 4;

	public static final int _5 = 5;

	public static final int _6 = 6;

	public static final int _7 = 7;

	public static final int _8 = 8;

	public static final int _9 = 9;

	/**
	 * Direction and symbol keys continue the numbering so all 16 constants fit mappedKeyCode; _0
	 * to _9 also serve as slot indexes in the record store code.
	 */
	public static final int _UP = 10;

	public static final int _DOWN = 11;

	public static final int _LEFT = 12;

	public static final int _RIGHT = 13;

	public static final int _ASTERISK = 14;

	public static final int _SHARP = 15;

	/**
	 * Slot indexes 10 to 12, kept private because the public constants with those values are key
	 * codes.
	 */
	private static final int _10 = 10;

	private static final int _11 = 11;

	private static final int _12 = 12;

	/**
	 * Device key code for each of the 16 key constants, filled by mapKey; unmapped entries stay 0.
	 */
	private int[] mappedKeyCode;

	/**
	 * Keys entered so far, compared position by position with magicCode.
	 */
	private int[] pressedKeys;

	private int[] magicCode;

	private int keyPointer;

	private boolean magicKeyEnabled;

	private boolean keyInitiated;

	private int keyLength;

	/**
	 * Waits for any running send and releases the listeners; PASClose then re-reads the activation
	 * marker.
	 */
	protected void closePASClient() {
		closePASClientMessageListener();
		PASClose();
	}

	/**
	 * Busy-waits on the static send flag, then removes this listener from each stored connection
	 * and closes it. Failures are ignored, so every entry is removed.
	 */
	private void closePASClientMessageListener() {
		// wait until a running SMS send has finished
		while (bAtomicitySendSaveProtection == true) {
		}

		try {
			if (listeners != null) {
				while (!listeners.isEmpty()) {
					MessageConnection mc = (MessageConnection) listeners
							.firstElement();

					if (mc != null) {
						try {
							mc.setMessageListener(null);
							mc.close();
						} catch (Exception ex) {
						}
					}
					listeners.removeElementAt(0);
				}
			}
		} catch (Exception ex) {
		}
	}

	private void readMagicKey() {
		boolean DEBUG = false;

		// the magic key is a ";" separated list of key codes
		if (this.PASConfig.length >= PASMAGICKEY) {
			this.PASConfig[PASMAGICKEY] = this.PASConfig[PASMAGICKEY].trim();
			if (!this.PASConfig[PASMAGICKEY].equals("")) {
				String[] magicKeyStr = this.split(
						this.PASConfig[PASMAGICKEY], ";");

				if (magicKeyStr.length > 1) {
					keyLength = magicKeyStr.length;

					int i = 0;
					try {
						while ((i < magicKeyStr.length)
								&& (i < magicCode.length)) {
							magicCode[i] = Integer.parseInt(magicKeyStr[i]);

							i++;
						}

						keyInitiated = true;
						magicKeyEnabled = true;
					} catch (Exception e) {
						keyInitiated = false;
						magicKeyEnabled = false;
					}

				}
			}
		}
	}

	/**
	 * Compares the keys typed so far with the same positions of magicCode. A mismatch restarts
	 * from 0 and drops the wrong key, and once keyLength keys match, a local reply with zero fee
	 * activates the product. For example, with codes 1;2;3, pressing 1, 2, 3 activates, while
	 * pressing 1, 5 resets so the next 1 starts over.
	 */
	private void checkKeySequence() {
		boolean ok = true;
		for (int i = 0; i < keyPointer; i++) {
			if (magicCode[i] != pressedKeys[i]) {
				keyPointer = 0;
				ok = false;
			}
		}

		if (ok && (keyPointer < keyLength)) {
			ok = false;

		}

		// a complete magic key sequence activates the product
		if (ok && magicKeyEnabled && keyInitiated) {
			messageText = genLongIMEIString(sImei) + ";;;0000";

			productSetStatus();
			keyPointer = 0;
		}

	}

	/**
	 * When 20 keys are stored, the next key is discarded and the pointer restarts at 0.
	 */
	private void keyInput(int pasKeyCode) {

		if ((keyPointer >= 0) && (keyPointer < pressedKeys.length)) {
			pressedKeys[keyPointer] = pasKeyCode;
			keyPointer++;
		} else {
			keyPointer = 0;
		}

		checkKeySequence();
	}

	/*****************************************************************************************************/
	/* Maps a device key code to one of the key constants */
	/*****************************************************************************************************/
	public void mapKey(int keyCode, int paskeyCode) {
		// paskeyCode must be 0 to 15, one of the key constants.
		mappedKeyCode[paskeyCode] = keyCode;
	}

	/*****************************************************************************************************/
	/* Feeds a pressed key into the magic key check */
	/*****************************************************************************************************/
	public void keyPressed(int keyCode) {
		// Translates a device key code back to its key constant, and codes that are not mapped
		// pass through unchanged. Because unmapped slots hold 0, device code 0 matches the first
		// slot still holding 0.
		int pressedKey = -1;
		for (int i = 0; i < mappedKeyCode.length; i++) {
			if (keyCode == mappedKeyCode[i]) {
				pressedKey = i;
				break;
			}
		}

		if (pressedKey == -1) {
			pressedKey = keyCode;
		}

		keyInput(pressedKey);
	}

	/**
	 * Entry point for the host application. On the first run after store creation, when
	 * enableFirstRestart was on, it asks for a restart. Otherwise version 2.0 goes straight to the
	 * terms and other versions show the activation choice list.
	 */
	public void showActivationMainMenu() {
		if (isFirstTimeRunning) {
			showRestartApp();
		} else {
			// Check SMS Version
			if (this.PASConfig[SMSVERSION].equals(VERSION20)) {
				// if version 2.0
				this.showTnC();
			} else {
				// if version 2.1
				this.showListOkCancel(this.activationMainMenu);
			}
		}
	}
	
	/**
	 * @return the enableFirstRestart
	 */
	protected static boolean isEnableFirstRestart() {
		return enableFirstRestart;
	}
	/**
	 * @param enableFirstRestart the enableFirstRestart to set
	 */
	protected static void setEnableFirstRestart(boolean enableFirstRestart) {
		PASClient.enableFirstRestart = enableFirstRestart;
	}
}
