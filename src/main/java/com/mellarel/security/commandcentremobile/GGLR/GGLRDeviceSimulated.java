/*
 * Simulates a card-reader device whose events arrive as small binary messages over a loopback TCP
 * socket rather than from hardware. init builds the shared instance, and its constructor starts
 * GGLRSimulatedResponseThread, which accepts a single local connection and reads one whole message
 * at a time. didReadData decodes each message by its leading method ID and calls the matching
 * mobileDevice* method. Those methods update the mDeviceState flag set and either call the
 * delegate or send a local broadcast. The listening thread and callers share mListenSocket,
 * mSocketReadState and mCurrentReadSocket, and dealloc ends the thread by closing its sockets.
 */
package com.mellarel.security.commandcentremobile.GGLR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mellarel.security.commandcentremobile.common.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simulated reader device that receives its events from a local TCP socket.
 */

public class GGLRDeviceSimulated extends GGLRDeviceProtocol
{
	/**
	 * Actions for the local broadcasts sent by mobileDevicePresent and mobileDeviceAbsent;
	 * addBroadcastReceiver checks for the connect one so late subscribers still learn of a present
	 * device.
	 */
	public static final String ACCESSORY_DID_CONNECT_NOTIFICATION = "ACCESSORY_DID_CONNECT_NOTIFICATION";
	public static final String ACCESSORY_DID_DISCONNECT_NOTIFICATION = "ACCESSORY_DID_DISCONNECT_NOTIFICATION";

	/**
	 * Set only by init; getSharedInstance asserts it is non-null.
	 */
	private static GGLRDeviceSimulated sGGLRDeviceSimulated;
	/**
	 * The server socket binds this port on the loopback address only, so only processes on the
	 * same device can send events.
	 */
	private static final short PORT = 18901;

	/**
	 * Flags are added and removed by the mobileDevice* methods; DEVICE_STATE_NONE stays in the set
	 * alongside them because nothing removes it.
	 */
	private EnumSet<DeviceState> mDeviceState = EnumSet.of(DeviceState.DEVICE_STATE_NONE);
	private Context mContext;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * The accepted client socket; the listening thread writes it, and interrupt closes it from
	 * another thread to unblock a pending read.
	 */
	private Socket mListenSocket;
	private Thread mListenThread;
	private SocketReadState mSocketReadState;
	private Socket mCurrentReadSocket;
	/**
	 * Only stored and returned through its getter and setter.
	 */
	private int mReadTimeout;
	/**
	 * Stays -1 until the first battery message arrives; after that it holds 0 to 255, because the
	 * level comes from one unsigned byte.
	 */
	private int mBatteryLevel = -1;

	private final static Logger LOG = LoggerFactory.getLogger( GGLRDeviceSimulated.class );

	/**
	 * The listening thread starts here, so the port is bound as soon as an instance exists; the
	 * supplementary-charge flag is an inherited field turned on by default.
	 */
	public GGLRDeviceSimulated(Context context) {
		super();

		this.mSupplementaryChargeEnabled = true;

		this.mContext = context;
		this.mBroadcastManager = LocalBroadcastManager.getInstance( this.mContext );

		this.mListenThread = new GGLRSimulatedResponseThread();
		this.mListenThread.start();
	}

	public static GGLRDeviceSimulated getSharedInstance() {
		// init must have run first, since the instance is created nowhere else.
		Util.ParameterAssert( sGGLRDeviceSimulated, "GGLRDevicesSimulated instance was null, init should be called first" );
		return sGGLRDeviceSimulated;
	}

	public static void init( Context context )
	{
		// Each call builds a new instance, and with it a new listening thread on the same port.
		sGGLRDeviceSimulated = new GGLRDeviceSimulated(context);
	}

	public void dealloc() {
		// The thread's interrupt override closes the server and client sockets, which is what
		// releases a blocked accept or read.
		this.mListenThread.interrupt();

		LOG.info( "Dealloc called for Simulated Devices" );
	}

	/**
	 * Connecting needs no socket here; it just marks the device connected and tells the delegate.
	 */
	@Override
	public void connect() {
		mobileDeviceConnected();
	}

	@Override
	public void disconnect() {
		mobileDeviceDisconnected();
	}

	@Override
	public int batteryLevel() {
		return this.mBatteryLevel;
	}

	public boolean isPhysicallyPresent() {
		return this.mDeviceState.contains( DeviceState.DEVICE_STATE_PHYSICALLY_PRESENT );
	}

	public GGLRUtils.GGLRCardType supportedCardTypes() {
		return GGLRUtils.GGLRCardType.GGLR_CARDTYPE_LOW_AND_HIGH;
	}

	/**
	 * Sends the connect broadcast on every call, even when the device was already marked present.
	 */
	public void mobileDevicePresent() {
		if( !this.mDeviceState.contains( DeviceState.DEVICE_STATE_PHYSICALLY_PRESENT ) ) {
			this.mDeviceState.add( DeviceState.DEVICE_STATE_PHYSICALLY_PRESENT );
		}

		Intent intent = new Intent( GGLRDeviceSimulated.ACCESSORY_DID_CONNECT_NOTIFICATION );
		this.mBroadcastManager.sendBroadcast( intent );
	}

	public void mobileDeviceAbsent() {
		if( this.mDeviceState.contains( DeviceState.DEVICE_STATE_PHYSICALLY_PRESENT ) ) {
			this.mDeviceState.remove( DeviceState.DEVICE_STATE_PHYSICALLY_PRESENT );
		}

		Intent intent = new Intent( GGLRDeviceSimulated.ACCESSORY_DID_DISCONNECT_NOTIFICATION );
		this.mBroadcastManager.sendBroadcast( intent );
	}

	public void mobileDeviceConnected() {
		if( !this.mDeviceState.contains( DeviceState.DEVICE_STATE_CONNECTED ) ) {
			this.mDeviceState.add( DeviceState.DEVICE_STATE_CONNECTED );
		}

		// The reflective lookup only decides whether to make the call; the call itself goes
		// through the delegate's declared type. getMethod finds public methods only, so a missing
		// one is logged and the delegate is skipped.
		Method selectorMethod = null;
		if( this.delegate != null ) {
			try {
				selectorMethod = this.delegate.getClass().getMethod( "deviceConnectionStatusChanged", GGLRUtils.GGLRDeviceConnectionStatus.class );
			} catch ( NoSuchMethodException e2 ) {
				LOG.error( "Can't find the selector method within current delegate class");
			}

			if( selectorMethod != null ) {
				this.delegate.deviceConnectionStatusChanged( GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_CONNECTED );
			}
		}
	}

	public void mobileDeviceDisconnected() {
		if( this.mDeviceState.contains( DeviceState.DEVICE_STATE_CONNECTED ) ) {
			this.mDeviceState.remove( DeviceState.DEVICE_STATE_CONNECTED );
		}

		Method selectorMethod = null;
		if( this.delegate != null ) {
			try {
				selectorMethod = this.delegate.getClass().getMethod( "deviceConnectionStatusChanged", GGLRUtils.GGLRDeviceConnectionStatus.class );
			} catch ( NoSuchMethodException e2 ) {
				LOG.error( "Can't find the selector method within current delegate class" );
			}

			if( selectorMethod != null ) {
				this.delegate.deviceConnectionStatusChanged( GGLRUtils.GGLRDeviceConnectionStatus.GGLR_DEVICE_CONNECTION_STATUS_DISCONNECTED );
			}
		}
	}

	/**
	 * Marks a read in progress and tells the delegate with a null card and false, which
	 * distinguishes the start of a read from its result.
	 */
	public void mobileDeviceDidStartReading() {
		if( !this.mDeviceState.contains( DeviceState.DEVICE_STATE_READING_CARD ) ) {
			this.mDeviceState.add( DeviceState.DEVICE_STATE_READING_CARD );
		}

		Method selectorMethod = null;
		if( this.delegate != null ) {
			try {
				selectorMethod = this.delegate.getClass().getMethod( "deviceDidReadCard", GGLRCardDataExtended.class, boolean.class  );
			} catch (NoSuchMethodException e) {
				LOG.info( "Can't find the selector method within current delegate class" );
			}

			if( selectorMethod != null ) {
				this.delegate.deviceDidReadCard( null, false );
			}
		}
	}

	/**
	 * Ends the read in progress and hands the delegate a card built from the decoded fields, with
	 * the readable trait set and true as the second argument.
	 */
	public void mobileDeviceDidReadTirisCard( long cardNumber, int facilityCode, int issueLevel,
	                                          int wiegandCardType, GGLRUtils.GGLRCardType cardType )
	{
		if( this.mDeviceState.contains( DeviceState.DEVICE_STATE_READING_CARD ) ) {
			this.mDeviceState.remove( DeviceState.DEVICE_STATE_READING_CARD );
		}

		Method selectorMethod = null;
		if( this.delegate != null ) {
			try {
				selectorMethod = this.delegate.getClass().getMethod( "deviceDidReadCard", GGLRCardDataExtended.class, boolean.class  );
			} catch (NoSuchMethodException e) {
				LOG.info( "Can't find the selector method within current delegate class" );
			}

			if( selectorMethod != null ) {
				GGLRCardData card = new GGLRCardData( cardNumber, facilityCode, issueLevel, wiegandCardType );
				GGLRCardDataExtended extnededCard = new GGLRCardDataExtended( null, card, cardType, EnumSet.of( GGLRUtils.GGLRCardTraits.CARD_TRAIT_CARDAX_DATA_READABLE ) );
				this.delegate.deviceDidReadCard( extnededCard, true );
			}
		}
	}

	/**
	 * Reports a failed read as a card record carrying a TimeoutException whose message holds the
	 * code, for example "GGLRError - 42".
	 */
	public void mobileDeviceDidFailCardReadWithErrorCode( long errorCode ) {
		if( this.mDeviceState.contains( DeviceState.DEVICE_STATE_READING_CARD ) ) {
			this.mDeviceState.remove( DeviceState.DEVICE_STATE_READING_CARD );
		}

		Method selectorMethod = null;
		if( this.delegate != null ) {
			try {
				selectorMethod = this.delegate.getClass().getMethod( "deviceDidReadCard", GGLRCardDataExtended.class, boolean.class  );
			} catch (NoSuchMethodException e) {
				LOG.info( "Can't find the selector method within current delegate class" );
			}

			if( selectorMethod != null ) {
				GGLRCardDataExtended extendedCard = new GGLRCardDataExtended(
					null,
					EnumSet.of( GGLRUtils.GGLRCardTraits.CARD_TRAIT_NONE),
					new TimeoutException( "GGLRError - " + errorCode)
				);
				this.delegate.deviceDidReadCard( extendedCard, true );
			}
		}
	}

	public void mobileDeviceHardwareButton( int buttonNumber, int buttonState ) {
		Method selectorMethod = null;
		if( this.delegate != null ) {
			try {
				selectorMethod = this.delegate.getClass().getMethod( "deviceHardwareButton", int.class, boolean.class );
			} catch (NoSuchMethodException e) {
				LOG.info( "Can't find the selector method within current delegate class" );
			}

			if( selectorMethod != null ) {
				// Only a state byte of exactly 1 counts as pressed; 0 and any other value are
				// passed as false.
				this.delegate.deviceHardwareButton( buttonNumber, buttonState == 1 );
			}
		}
	}

	public void mobileDeviceBatteryLevelDidChangeTo( int level ) {
		this.mBatteryLevel = level;
	}

	public void setDelegate( GGLRDeviceDelegate delegate ) {
		this.delegate = delegate;
	}

	/**
	 * These accessors read and write inherited fields with no checks; maps and lists are stored by
	 * reference, so later changes by the caller show through.
	 */
	public HashMap<String, byte[]> getCrytoKeys() {
		return mCryptoKeys;
	}

	public void setCryptoKeys( HashMap<String, byte[]> cryptoKeys ) {
		this.mCryptoKeys = cryptoKeys;
	}

	public ArrayList<Integer> getFacilityCodes() { return mFacilityCodes; }

	public void setFacilityCodes( ArrayList<Integer> facilityCodes ) {
		this.mFacilityCodes = facilityCodes;
	}

	public boolean isSupplementaryChargeEnabled() {
		return mSupplementaryChargeEnabled;
	}

	public void setSupplementaryChargeEnabled( boolean value ) {
		this.mSupplementaryChargeEnabled = value;
	}

	public int getReadTimeout() {
		return this.mReadTimeout;
	}

	public void setReadTimeout( int readTimeout ) {
		this.mReadTimeout = readTimeout;
	}

	public EnumSet<GGLRUtils.GGLRCardType> getEnabledCardTypes() {
		return this.mEnabledCardTypes;
	}

	public void setEnabledCardTypes( EnumSet<GGLRUtils.GGLRCardType> enabledCardTypes ) {
		this.mEnabledCardTypes = enabledCardTypes;
	}

	public boolean allowCardSerialNumber() {
		return this.mAllowCardSerialNumber;
	}

	public void setAllowCardSerialNumber( boolean allowCardSerialNumber ) {
		this.mAllowCardSerialNumber = allowCardSerialNumber;
	}

	/**
	 * With no object, the filter matches the action alone; otherwise the object's class name is
	 * given as the filter's data type, and if IntentFilter rejects that type the error is logged
	 * and no receiver is registered.
	 */
	public void addBroadcastReceiver( BroadcastReceiver receiver, String name, Object obj ) {

		IntentFilter f = null;
		if( obj == null ) {
			f = new IntentFilter( name );
		} else {
			try {
				f = new IntentFilter( name, obj.getClass().getName() );
			} catch (IntentFilter.MalformedMimeTypeException e) {
				LOG.error( e.getMessage() );
				return;
			}
		}

		this.mBroadcastManager.registerReceiver( receiver, f );

		// matches treats name as a regular expression; for these constant names made of letters
		// and underscores it amounts to an exact comparison.
		if( name.matches( GGLRDeviceSimulated.ACCESSORY_DID_CONNECT_NOTIFICATION )
			&& this.isPhysicallyPresent() ) {
			//Send a didConnect immediately if the device is already present.
			this.mBroadcastManager.sendBroadcast( new Intent(GGLRDeviceSimulated.ACCESSORY_DID_CONNECT_NOTIFICATION) );
		}
	}

	/**
	 * The name and object are ignored, so the receiver is removed from every action it was
	 * registered for.
	 */
	public void removeObserver( BroadcastReceiver receiver, String name, Object obj ) {
		this.mBroadcastManager.unregisterReceiver( receiver );
	}

	/**
	 * Owns the server socket and the single accepted connection, and turns the byte stream into
	 * one ByteBuffer per message for didReadData.
	 */
	class GGLRSimulatedResponseThread extends Thread {
		private final Logger LOG = LoggerFactory.getLogger(GGLRSimulatedResponseThread.class);
		/**
		 * Checked before each read; set by interrupt and isInterrupted.
		 */
		private boolean mClosed;
		/**
		 * Volatile because run assigns it on this thread while interrupt reads it from the
		 * caller's thread to close it.
		 */
		private volatile ServerSocket mServerSocket;

		GGLRSimulatedResponseThread() {
			this.mClosed = false;
		}

		/**
		 * Any call to isInterrupted also marks the thread closed, so the read loop stops at its
		 * next check.
		 */
		@Override
		public boolean isInterrupted() {
			this.mClosed = true;
			return super.isInterrupted();
		}

		/**
		 * A blocked accept or read ignores an interrupt, so the sockets are closed to end it.
		 */
		@Override
		public void interrupt() {
			this.mClosed = true;
			try {
				if( this.mServerSocket != null ) this.mServerSocket.close();
				if( GGLRDeviceSimulated.this.mListenSocket != null ) GGLRDeviceSimulated.this.mListenSocket.close();
			} catch (IOException e) {
				LOG.error( e.getMessage() );
			}
			super.interrupt();
		}

		@Override
		public void run() {
			// Backlog 50, loopback only; try-with-resources closes the server socket when run
			// ends, whether normally or by exception.
			try (ServerSocket ss = this.mServerSocket = new ServerSocket(GGLRDeviceSimulated.PORT, 50, InetAddress.getLoopbackAddress())) {
				// accept is called once, so after this client goes away no new connection is
				// taken.
				GGLRDeviceSimulated.this.mListenSocket = ss.accept();

				LOG.info("Socket connected to " + GGLRDeviceSimulated.this.mListenSocket.getPort() + " : " +
						GGLRDeviceSimulated.this.mListenSocket.getRemoteSocketAddress().toString());

				// Sets the read state to waiting before the first message; didReadData switches on
				// that state and it is unset until now.
				GGLRDeviceSimulated.this.acceptedNewSocket(GGLRDeviceSimulated.this.mListenSocket);

				DataInputStream input = new DataInputStream( GGLRDeviceSimulated.this.mListenSocket.getInputStream() );

				//Messages are at most 10 bytes long.
				byte[] buf = new byte[10];
				// mClosed is checked between reads; a read that is already blocked ends when interrupt
				// closes the socket.
				do {
					if( this.mClosed ) {
						return;
					}

					// The method ID gives the message's length, so exactly one whole message is
					// read at a time, however the stream splits or joins them. The parser in
					// didReadData depends on that, since it asserts exact lengths per message
					// type.
					int rawID = input.read();
					// A negative result means the peer closed the stream; breaking out leads to
					// closing the client socket.
					if( rawID < 0 ) {
						break;
					}
					// Example: a battery message 0x08 0x4B gives length 2, so one more byte is
					// read and didReadData receives {8, 75}; for one-byte messages readFully reads
					// nothing.
					int bytesRead = messageLength( rawID );
					buf[0] = (byte) rawID;
					// If the stream ends part-way through a message, readFully throws, which the
					// catch below logs, and the thread ends.
					input.readFully( buf, 1, bytesRead - 1 );

					// A fresh array sized to the message is handed on, because the parser checks
					// buf.array().length and the shared ten-byte buffer would always report 10.
					byte[] bufToSend = new byte[bytesRead];
					System.arraycopy( buf, 0, bufToSend, 0, bytesRead );
					ByteBuffer byteBuf = ByteBuffer.wrap( bufToSend );
					GGLRDeviceSimulated.this.didReadData( byteBuf, 0 );
				} while( !this.mClosed );

				// Reached only on end of stream; the closed-flag exits return before this and
				// leave the socket to interrupt.
				GGLRDeviceSimulated.this.mListenSocket.close();

			} catch (IOException e) {
				LOG.error( e.getMessage() );
			}
		}
	}

	/**
	 * The whole length of a message with this method ID, as didReadData lays them out. Unknown IDs
	 * are one byte.
	 */
	private static int messageLength( int rawID ) {
		// rawID comes from InputStream.read, so it is 0 to 255 here; anything above 8 parses to
		// null and is treated as a one-byte message.
		MethodID methodID = MethodID.parse( rawID );
		if( methodID == null ) {
			return 1;
		}
		switch( methodID ) {
			// Lengths include the ID byte: card is 1+4+2+1+1+1, failure is 1+4, button is 1+1+1,
			// battery is 1+1.
			case DEVICE_DID_FINISH_READING_TIRIS_CARD: return 10;
			case DEVICE_DID_FAIL_READING: return 5;
			case DEVICE_HARDWARE_BUTTON_PRESSED: return 3;
			case DEVICE_BATTERY_LEVEL_CHANGED: return 2;
			default: return 1;
		}
	}

	/**
	 * A timeout of 0 makes reads block with no limit, so the loop waits as long as needed for the
	 * next message.
	 */
	public void acceptedNewSocket( Socket socket ) {
		LOG.info( String.format( Locale.US, "Accepted socket from : %s : %d", socket.getInetAddress(), socket.getPort() ) );

		this.mSocketReadState = SocketReadState.READ_STATE_WAITING_FOR_DATA;
		this.mCurrentReadSocket = socket;

		try {
			this.mCurrentReadSocket.setSoTimeout( 0 );
		} catch( SocketException e ) {
			LOG.error( e.getMessage() );
		}
	}

	/**
	 * Called after every message so the next one is again parsed as a new method ID.
	 */
	public void resetReadSocket() {
		this.mSocketReadState = SocketReadState.READ_STATE_WAITING_FOR_DATA;
		try {
			this.mCurrentReadSocket.setSoTimeout( 0 );
		} catch( SocketException e ) {
			LOG.error( e.getMessage() );
		}
	}

	/**
	 * Dispatches one complete message; byte 0 is the method ID and the rest are its fields in
	 * little-endian order. The tag argument is not used.
	 */
	public void didReadData( ByteBuffer buf, long tag ) {
		switch( this.mSocketReadState )
		{
			case READ_STATE_NONE:
			{
				LOG.error( String.format( Locale.US, "Client state machine out of sync! Got data (%d bytes) while in socketReadStateNONE; ignoring this", buf.array().length ) );
				this.resetReadSocket();
			}
			break;

			case READ_STATE_WAITING_FOR_DATA:
			{
				// get returns a signed byte, but only IDs 0 to 8 mean anything, and those are
				// unchanged by the sign.
				int rawID = buf.get( 0 );

				MethodID methodID = MethodID.parse( rawID );

				// An unknown ID falls through with no action and the state is reset below, so the
				// stream continues with the next byte.
				if( methodID != null ) {
					switch ( methodID )
					{
						case DEVICE_PRESENT:
						{
							this.mobileDevicePresent();
						}
						break;

						case DEVICE_ABSENT:
						{
							this.mobileDeviceAbsent();
						}
						break;

						case DEVICE_CONNECTED:
						{
							this.mobileDeviceConnected();
						}
						break;

						case DEVICE_DISCONNECTED:
						{
							this.mobileDeviceDisconnected();
						}
						break;

						case DEVICE_DID_START_READING:
						{
							this.mobileDeviceDidStartReading();
						}
						break;

						case DEVICE_DID_FINISH_READING_TIRIS_CARD:
						{
							// Layout: bytes 1-4 card number, 5-6 facility code, 7 issue level, 8
							// Wiegand type, 9 card type code.
							Util.ParameterAssert( buf.array().length == 10 );
							byte[] bytes = buf.array();
							byte[] cardNumberBytes = new byte[4];
							cardNumberBytes[0] = bytes[1];
							cardNumberBytes[1] = bytes[2];
							cardNumberBytes[2] = bytes[3];
							cardNumberBytes[3] = bytes[4];
							long cardNumber = this.convertToLong(cardNumberBytes);
							byte[] facilityCodeBytes = new byte[2];
							facilityCodeBytes[0] = bytes[5];
							facilityCodeBytes[1] = bytes[6];
							int facilityCode = this.convert2BytesToInt(facilityCodeBytes);
							byte[] issueLevelByte = new byte[1];
							issueLevelByte[0] = bytes[7];
							int issueLevel = this.convert1ByteToInt(issueLevelByte);
							byte[] wiegandCardTypeBytes = new byte[1];
							wiegandCardTypeBytes[0] = bytes[8];
							int wiegandCardType = this.convert1ByteToInt(wiegandCardTypeBytes);
							byte[] cardTypeBytes = new byte[1];
							cardTypeBytes[0] = bytes[9];
							int cardTypeInt = this.convert1ByteToInt(cardTypeBytes);
							// The card-type byte 0 to 255 is mapped through GGLRCardType.parse
							// before being passed on.
							GGLRUtils.GGLRCardType cardType = GGLRUtils.GGLRCardType.parse( cardTypeInt );
							this.mobileDeviceDidReadTirisCard( cardNumber, facilityCode, issueLevel, wiegandCardType, cardType );
						}
						break;

						case DEVICE_DID_FAIL_READING:
						{
							// Bytes 1-4 hold the error code, little-endian and unsigned, so it
							// spans 0 to 4294967295.
							Util.ParameterAssert( buf.array().length == 5 );
							byte[] bytes = buf.array();
							byte[] errorBytes = new byte[4];
							errorBytes[0] = bytes[1];
							errorBytes[1] = bytes[2];
							errorBytes[2] = bytes[3];
							errorBytes[3] = bytes[4];
							long errorNumber = this.convertToLong(errorBytes);
							this.mobileDeviceDidFailCardReadWithErrorCode(errorNumber);
						}
						break;

						case DEVICE_HARDWARE_BUTTON_PRESSED:
						{
							// Byte 1 is the button number and byte 2 its state, each read as
							// unsigned 0 to 255.
							Util.ParameterAssert( buf.array().length == 3 );
							byte[] bytes = buf.array();
							byte[] buttonNumberBytes = new byte[1];
							buttonNumberBytes[0] = bytes[1];
							int button = this.convert1ByteToInt(buttonNumberBytes);
							byte[] buttonStateBytes = new byte[1];
							buttonStateBytes[0] = bytes[2];
							int state = this.convert1ByteToInt(buttonStateBytes);
							this.mobileDeviceHardwareButton( button, state );
						}
						break;

						case DEVICE_BATTERY_LEVEL_CHANGED:
						{
							// Byte 1 is the level, unsigned, so 0xFF gives 255 rather than -1.
							Util.ParameterAssert( buf.array().length == 2 );
							byte[] bytes = buf.array();
							byte[] batteryBytes = new byte[1];
							batteryBytes[0] = bytes[1];
							this.mobileDeviceBatteryLevelDidChangeTo( this.convert1ByteToInt(batteryBytes) );
						}
						break;

						// Every enum value has a case above, so this branch is reached only if
						// MethodID gains a value without a case here.
						default:
						{
							LOG.error( String.format( Locale.US, "Unhandled method ID %d", methodID.getValue() ) );
							throw new TypeNotPresentException( "MethodID", new Throwable("Unhandled method ID") );
						}
					}
				}
			}
			break;

			// Reached only if SocketReadState gains a value; the exception stops the reset below
			// and propagates to the listening thread, where only IOException is caught.
			default:
			{
				LOG.error( String.format( Locale.US, "Unhandled socket read state %d", this.mSocketReadState.getValue() ) );
				throw new TypeNotPresentException( "SocketReadState", new Throwable("Unhandled socket read state") );
			}
		}

		// Runs after every handled message, including unknown IDs, returning the state to waiting.
		this.resetReadSocket();
	}

	/**
	 * Logs the peer address and cause, then puts the read state back to waiting.
	 */
	public void socketDidDisconnect( Socket socket, Exception error ) {
		String connectedTo = String.format( Locale.US, "%s:%d", socket.getInetAddress().toString(), socket.getPort() );
		LOG.info( String.format( Locale.US, "socketDidDisconnect from %s error:%s", connectedTo, error ));
		this.resetReadSocket();
	}

	@Override
	public boolean isSupplementaryChargeSupported()
	{
		return true;
	}

	/**
	 * Assembles four bytes little-endian, lowest address first: {0x01, 0x02, 0x03, 0x04} gives
	 * 0x04030201. The masks strip the sign extension a byte gets when promoted to int, so a
	 * highest byte of 0x80 or above still gives a positive value.
	 */
	private long convertToLong( byte[] bytes ) {
		long value = 0;
		value |= bytes[0] & 0x000000FF;
		value |= bytes[1] << 8 & 0x0000FFFF;
		value |= bytes[2] << 16 & 0x00FFFFFF;
		value |= (bytes[3] & 0xFFL) << 24;
		return value;
	}

	/**
	 * Little-endian and unsigned: {0x34, 0x12} gives 0x1234, which is 4660, and results always
	 * fall in 0 to 65535.
	 */
	private int convert2BytesToInt( byte[] bytes ) {
		return bytes[1] << 8 & 0x0000FF00 | bytes[0] & 0x000000FF;
	}

	/**
	 * Masks off sign extension, so 0x80 gives 128 instead of -128.
	 */
	private int convert1ByteToInt( byte[] bytes ) {
		return bytes[0] & 0x000000FF;
	}

	/**
	 * Does nothing; card events arrive only through socket messages.
	 */
	@Override
	public void read() {}

	@Override
	public void stopRead() {}

	/**
	 * Each value is one bit, so a set of states can be packed into an int and back.
	 */
	private enum DeviceState {
		DEVICE_STATE_NONE(0),
		DEVICE_STATE_PHYSICALLY_PRESENT(1),
		DEVICE_STATE_CONNECTED(2),
		DEVICE_STATE_READING_CARD(4);

		private final int mValue;
		DeviceState( int value ) { this.mValue = value; }
		public int getValue() { return mValue; }

		/**
		 * Collects every state whose bit is set: parse(3) gives PHYSICALLY_PRESENT and CONNECTED.
		 * NONE has no bit, so it is never added.
		 */
		public static EnumSet<DeviceState> parse( int value ) {
			EnumSet<DeviceState> enumSet = EnumSet.noneOf(DeviceState.class);
			for( DeviceState state : DeviceState.values() ) {
				if( ( state.getValue() & value ) != 0 ) {
					enumSet.add( state );
				}
			}
			return enumSet;
		}

		/**
		 * The inverse of parse by OR-ing each state's bit; the set above gives 3, and NONE
		 * contributes nothing.
		 */
		public static int toInt( Set<DeviceState> states ) {
			int val = 0;
			for( DeviceState state : states ) {
				val |= state.getValue();
			}
			return val;
		}
	}

	/**
	 * The first byte of each socket message; the numbers are the wire values.
	 */
	private enum MethodID {
		DEVICE_PRESENT( 0 ),
		DEVICE_ABSENT( 1 ),
		DEVICE_CONNECTED( 2 ),
		DEVICE_DISCONNECTED( 3 ),
		DEVICE_DID_START_READING( 4 ),
		DEVICE_DID_FINISH_READING_TIRIS_CARD( 5 ),
		DEVICE_DID_FAIL_READING( 6 ),
		DEVICE_HARDWARE_BUTTON_PRESSED( 7 ),
		DEVICE_BATTERY_LEVEL_CHANGED( 8 );

		private final int mValue;
		MethodID( int value ) { this.mValue = value; }
		public int getValue() { return mValue; }

		/**
		 * Returns null for any value outside 0 to 8; callers treat that as an unknown one-byte
		 * message.
		 */
		public static MethodID parse( int value ) {
			switch( value ) {
				case 0:{ return MethodID.DEVICE_PRESENT; }
				case 1:{ return MethodID.DEVICE_ABSENT; }
				case 2:{ return MethodID.DEVICE_CONNECTED; }
				case 3:{ return MethodID.DEVICE_DISCONNECTED; }
				case 4:{ return MethodID.DEVICE_DID_START_READING; }
				case 5:{ return MethodID.DEVICE_DID_FINISH_READING_TIRIS_CARD; }
				case 6:{ return MethodID.DEVICE_DID_FAIL_READING; }
				case 7:{ return MethodID.DEVICE_HARDWARE_BUTTON_PRESSED; }
				case 8:{ return MethodID.DEVICE_BATTERY_LEVEL_CHANGED; }
				default: return null;
			}
		}
	}

	/**
	 * NONE is never assigned in the shown code; acceptedNewSocket and resetReadSocket both set
	 * WAITING_FOR_DATA.
	 */
	private enum SocketReadState {
		READ_STATE_NONE( 0 ),
		READ_STATE_WAITING_FOR_DATA( 1 );

		private final int mValue;
		SocketReadState( int value ) { this.mValue = value; }
		public int getValue() { return mValue; }
	}
}
