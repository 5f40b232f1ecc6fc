/*
 * Enrols this device with a server: the user picks a connection type in a
 * ServerConnectionDetailsView, then types or scans a 19 character enrolment code that
 * HyphenatingTextWatcher formats as they go. getEnrolmentKey turns the code into a 32 byte AES
 * key. doEnrolment waits for the key pair generated on a background thread in onCreate, sends the
 * encrypted public key and hashes through DefaultSession, and decrypts the returned certificates
 * into a Server with createServerFromResponse. finishWithServer stores that Server in ServerList
 * and restarts the task at LoginActivity. mCancel holds the in-flight enrolment and turns the
 * enrol button into a cancel button, and onDestroy deletes the unused key pair after a back press
 * or a demo enrolment.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.PopupDialog
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.decodeBase64
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.mainMenu.DiagnosticsActivity
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.scottyab.rootbeer.RootBeer
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscription
import rx.subjects.ReplaySubject
import java.net.MalformedURLException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.or

class AddServerActivity: CenterTitleActivity(), ServerConnectionDetailsDelegate {
    companion object {
        /**
         * Read in onCreate; when present, the title switches to re-enrol and its id is reused for
         * the new Server.
         */
        const val REENROL_SERVER = "AddServerActivity.REENROL_SERVER" // Server json object
        const val DEMO_SERVER_EXISTS = "AddServerActivity.DEMO_SERVER_EXISTS" // boolean
        /**
         * Defaults to true when absent, which enables both the clear button in the action bar and
         * the back handler.
         */
        const val ALLOWS_EXIT = "AddServerActivity.ALLOWS_EXIT" // boolean

        // android requestCode
        const val SCAN_ENROLMENT_CODE_REQUEST = 1

        private val LOG = LoggerFactory.getLogger(AddServerActivity::class.java)
        /**
         * Exactly 32 symbols, so each symbol's index fits in 5 bits; indexes 0 to 31 are the
         * values packed into the key.
         */
        private const val ENROLMENT_CODE_CHARS =
            "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        /** Converts a 19 character enrolment key to a byte array.
         */
        internal fun getEnrolmentKey(stringEnrolmentCode: String): ByteArray {
            //lets remove the "-"
            val enrolmentCode = stringEnrolmentCode.replace(("-").toRegex(), "")
            // Fixed at 32 bytes. A 19 character code minus its 3 hyphens is 16 symbols, or 80
            // bits, which fill only the first 10 bytes; the remaining bytes stay zero.
            val targetKey = ByteArray(kCCKeySizeAES256)
            //each character encodes 5 bits of the key, which are packed into 8 bit bytes
            for((index, characterKey) in enrolmentCode.withIndex()) {

                //get character index in array
                val characterIndex = ENROLMENT_CODE_CHARS.indexOf(characterKey).takeIf{ it != -1 } ?: 0
                //calculate the byte offset
                val byteOffset = (index * 5) / 8
                // Worked case: for index 1, bits 5 to 9 land at byteOffset 0 and bit 5. Only the
                // low 3 bits of the symbol fit in byte 0, and toByte drops the rest.
                var byteBitOffset = (index * 5) % 8
                //shift the bits by the offset and apply them to the current byte
                targetKey[byteOffset] = targetKey[byteOffset] or (characterIndex shl byteBitOffset).toByte()
                //check if we have the split across bytes
                if (byteBitOffset > 3) {
                    //add the remaining bits of the valid index to the next byte
                    byteBitOffset = 8 - byteBitOffset
                    // A plain assignment rather than an OR is enough because symbols are handled
                    // in order, so the next byte has not been written yet. For index 1, shr 3
                    // moves the top 2 bits into byte 1, and index 2 then ORs in at bit 2 of that
                    // byte.
                    targetKey[byteOffset + 1] = (characterIndex shr byteBitOffset).toByte()
                }
            }
            // A symbol not in the alphabet counts as index 0 instead of raising an error, so any
            // 16 symbols yield a key.
            return targetKey
        }


        /** Creates a Server from the JSON from the enrolment response.
         */
        internal fun createServerFromResponse(
            response: JSONObject,
            enrolmentKey: ByteArray,
            connectionType: ServerConnectionType,
            cloudRegion: CloudRegion,
            url: String,
            serverId: Int,
            keyStoreAlias: String
        ): Server {
            // A missing certificate key raises JSONException and becomes a FatalError. A
            // decryption failure becomes a FatalError inside aesDecrypt.
            try {
                //decode the clientCertificate and serverCertificate from base64 into a byte array
                val encryptedClientCertificate = decodeBase64(response.getString("clientCertificate"))
                val encryptedServerCertificate = decodeBase64(response.getString("serverCertificate"))

                //decrypt with the enrolment key
                val realClientCertificate = aesDecrypt(encryptedClientCertificate, enrolmentKey)
                val realServerCertificate = aesDecrypt(encryptedServerCertificate, enrolmentKey)

                // We don't want a server with both a cloud and direct address so set to empty String
                var cloudAddress = ""
                var directAddress = ""
                // Any other connection type, such as the demo site, leaves both addresses empty.
                if (connectionType == ServerConnectionType.DIRECT_CONNECTION) {
                    directAddress = url
                } else if (connectionType == ServerConnectionType.CLOUD_CONNECTION) {
                    cloudAddress = url
                }

                // Create Server with keyStoreAlias
                val server: Server = Server(connectionType, directAddress, keyStoreAlias, cloudRegion, cloudAddress)
                server.setServerCertificate(realServerCertificate)
                server.setClientCertificate(realClientCertificate)
                server.id = serverId
                // optString means a missing serverName does not fail the enrolment.
                val serverName: String = response.optString("serverName")
                server.name = serverName
                return server
            } catch(e: JSONException) {
                LOG.error(e.message, e)
                throw FatalError("Internal error adding server", e)
            }
        }


        private fun aesEncryptKey(dataToEncrypt: ByteArray, key: ByteArray): ByteArray {
            try {
                // AES in CBC mode with a fixed 16 byte all-zero IV, the same setup aesDecrypt
                // uses, so the two stay symmetric.
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val emptyIV = ByteArray(16)
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(emptyIV))
                return cipher.doFinal(dataToEncrypt)
            } catch(ex: GeneralSecurityException) {
                LOG.error(ex.message, ex)
                val msg = "AddServerActivity - Error encrypting AES: " + ex.message
                throw FatalError(msg)
            }

        }

        /**
         * Decrypts the certificates returned by the enrolment response with the key from
         * getEnrolmentKey; it must match the cipher settings of aesEncryptKey.
         */
        private fun aesDecrypt(dataToDecrypt: ByteArray, key: ByteArray): ByteArray {
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val emptyIV = ByteArray(16)
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(emptyIV))
                return cipher.doFinal(dataToDecrypt)
            } catch(ex: GeneralSecurityException) {
                LOG.error(ex.message, ex)
                val msg = "AddServerActivity - Error decrypting AES: " + ex.message
                throw FatalError(msg)
            }
        }

        /**
         * Key length in bytes; getEnrolmentKey allocates its array with this size.
         */
        private const val kCCKeySizeAES256 = 32
    }

    /**
     * 0 for a new server. For a re-enrolment it is the id from the REENROL_SERVER JSON, so
     * addOrReplaceServer can replace the existing entry.
     */
    private var mServerId: Int = 0
    private var mServerList = ServerList.instance
    private lateinit var mEnrolButton: Button
    private lateinit var mEnrolmentCodeField: EditText
    private lateinit var mEnrolmentCodeView: View
    private lateinit var mServerConnectionDetailsView: ServerConnectionDetailsView
    private lateinit var mUseCamera: ImageButton
    private lateinit var mProgressBar: ProgressBar

    /**
     * Non-null while an enrolment request is in flight. onEnrolButtonClicked uses it to choose
     * between starting and cancelling, and onDestroy unsubscribes it.
     */
    private var mCancel: Subscription? = null

    /**
     * Set only by the back handler, so onDestroy knows that the generated key pair will never be
     * used.
     */
    private var mDestroyKeyPair: Boolean = false
    /**
     * A size-one replay lets doEnrolment and onDestroy subscribe before or after the background
     * thread emits and still receive the same single key pair.
     */
    private val mNewKeyPair: ReplaySubject<ServerKeyPair> = ReplaySubject.createWithSize(1)


    /**
     * True only while the demo site is the selected connection type.
     */
    private val isEnrollingDemoServer get() : Boolean {
        return mServerConnectionDetailsView.connectionType == ServerConnectionType.DEMO_SITE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_server)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // The rest of onCreate still runs; the timer later throws FatalError on the main thread
        // after the non-cancellable dialog has been shown for 5 seconds.
        if (RootBeer(this).isRooted) {
            // If the device is rooted then show a dialog
            // and stop the app after 5 seconds
            val alertDialog = PopupDialog(this, R.style.AppTheme_Light_Dialog)
            alertDialog.setTitle(getString(R.string.rooted_device_title))
            alertDialog.setMessage(getString(R.string.rooted_device_dialog))
            alertDialog.setCancelable(false)
            alertDialog.show()
            Observable.timer(5, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())
                .subscribe { throw FatalError("Rooted device detected!") }
        }


        mEnrolmentCodeView = findViewById(R.id.addserver_enrolment_code_container)
        mEnrolmentCodeField = findViewById(R.id.addserver_enrolment_code_textbox)
        mProgressBar = findViewById(R.id.addserver_progressbar)
        mEnrolButton =  findViewById(R.id.addserver_enrol_button)
        mUseCamera =  findViewById(R.id.addserver_use_camera_button)

        // A JSON string of a Server; it is parsed here only to prefill the connection details and
        // to reuse its id.
        val reenrolServer = intent.getStringExtra(REENROL_SERVER)
        val dummyServerToReenrol: Server?
        if (reenrolServer != null) {
            setTitle(this.resources.getString(R.string.operator_logon_re_enrol_device))
            dummyServerToReenrol = Server(JSONObject(reenrolServer))
        } else {
            setTitle(this.resources.getString(R.string.add_server))
            dummyServerToReenrol = null
        }

        val demoSiteExists = intent.getBooleanExtra(DEMO_SERVER_EXISTS, false)

        // Setup the link to the ServerConnectionDetailsView
        mServerConnectionDetailsView = ServerConnectionDetailsView(this, findViewById(R.id.addserver_connection_details), dummyServerToReenrol, demoSiteExists)
        mServerConnectionDetailsView.delegate = this


        // If we need to be able to exit the activity then provide a cancel button
        val actionBar = supportActionBar
        // Both the intent flag and a present action bar are needed before the home button is shown
        // as a clear icon.
        if(intent.getBooleanExtra(ALLOWS_EXIT, true) && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear)
        }

        mServerId = if (dummyServerToReenrol == null) 0 else dummyServerToReenrol.id

        mEnrolmentCodeField.setOnEditorActionListener { view, actionId, _ ->
            // Submit when editor done action pressed
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onEnrolButtonClicked(view)
                true
            } else {
                false
            }
        }

        // enrolment code length
        mEnrolmentCodeField.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(19))
        // watch for chars and dashes and automatically format to enrolment code format
        mEnrolmentCodeField.addTextChangedListener(HyphenatingTextWatcher())

        // Create keypair on background thread to speed up process when enroling
        val applicationContext: Context = this.applicationContext
        // Key generation starts as soon as the screen opens, so it can overlap with typing. The
        // subject is completed after its single value, so every subscriber gets exactly one pair.
        Thread {
            val keyPair = ServerKeyPair.create(applicationContext)
            mNewKeyPair.onNext(keyPair)
            mNewKeyPair.onCompleted()
        }.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.serverlist_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any in-flight enrolment so its callbacks cannot touch this finished activity.
        if (mCancel != null) {
            mCancel!!.unsubscribe()
        }

        // If leaving or enrolling the demo server then remove the key pair from the keystore.
        if (mDestroyKeyPair || isEnrollingDemoServer) {
            // If the pair is still being generated, this subscription waits and deletes it from
            // the keystore once it arrives. Demo enrolment uses the alias from DemoSiteHost, so
            // the generated pair is not needed.
            mNewKeyPair.observeOn(AndroidMainThreadScheduler.instance())
                .subscribe { serverKeyPair: ServerKeyPair -> serverKeyPair.deleteFromKeyStore() }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Home is routed through the dispatcher so that it reaches onBackPressedCallback and
            // gets the same exit rules as the back key.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed()
            R.id.serverlist_diagnostics_button -> {
                val i = Intent(this, DiagnosticsActivity::class.java)
                startActivity(i)
            }
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    override fun onConnectionTypeChanged(connectionType: ServerConnectionType) {
        // The demo site needs no enrolment code, so both the code field and the camera button are
        // hidden for it.
        val demoVisibility = if (connectionType == ServerConnectionType.DEMO_SITE) View.GONE else View.VISIBLE
        mEnrolmentCodeView.visibility = demoVisibility
        mUseCamera.visibility = demoVisibility
    }


    fun onEnrolButtonClicked(view: View) {
        // The same button starts an enrolment when none is running and cancels the running one
        // otherwise.
        if (mCancel == null) {
            if (isEnrollingDemoServer) {
                // The demo site is added directly with a fixed local URL and never contacts a
                // server.
                val server = Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply {
                    name = "Built in Demo Site"
                    userName = "demo"
                }
                finishWithServer(server)
                return
            }

            // On success mCancel is not cleared, because the activity finishes. On error it is
            // reset so the next click starts a fresh attempt.
            mCancel =
                doEnrolment().subscribe(
                    { server ->
                        enterReadyState()
                        finishWithServer(server)
                    }) { e ->
                    mCancel = null
                    this.enterReadyState()
                    if (e is UnknownHostException) {
                        val text = this.resources.getString(R.string.server_unknown_host)
                        val toast = Toast.makeText(this.applicationContext, text, Toast.LENGTH_LONG)
                        toast.show()
                    } else {
                        val title = this.resources.getString(R.string.enrolment_failed)
                        Util.showAlertWithMessage(this, title, e.localizedMessage)
                    }
                }
        } else {
            // Unsubscribing drops the pending response, so neither the success handler nor the
            // error handler runs.
            mCancel!!.unsubscribe()
            mCancel = null
            enterReadyState()
        }
    }

    fun onUseCameraClicked(view: View) {
        val intent = Intent(this, ScanBarcodeActivity::class.java)
        startActivityForResult(intent, SCAN_ENROLMENT_CODE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCAN_ENROLMENT_CODE_REQUEST && resultCode == Activity.RESULT_OK) {
            // gets set extra from ScanBarcodeActivity
            val barcode = data?.getStringExtra("barcode")
            if (barcode != null) {
                // Only a barcode of exactly 19 characters is accepted; setting the text also runs
                // the hyphenating watcher over it.
                if (barcode.length == 19) {
                    mEnrolmentCodeField.setText(barcode)
                } else {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.invalid_enrolment_code))
                        .setNegativeButton(getString(R.string.ok), null)
                        .show()
                }
            }
        }
    }

    // Startup login activity with newly added server
    private fun finishWithServer(server: Server) {
        // Adds the server, or replaces it when re-enrolling, before the login screen reads the
        // list.
        mServerList.addOrReplaceServer(server)
        val i = Intent(this, LoginActivity::class.java)
        // Clearing the task makes LoginActivity the only activity left, so back cannot return
        // here.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
        finish()
    }


    /**
     * Enrols this device with the selected server using the entered enrolment code
     * and emits the resulting Server
     */
    private fun doEnrolment(): Observable<Server> {
        // Runs immediately on the calling thread, before the returned Observable is subscribed, so
        // the button turns into a cancel button straight away.
        enterEnrollingState()

        // Setup some common data needed in the chain

        // Server Url pair (selected Server or Cloud)
        val serverUrlPair: ServerUrlPair = when(mServerConnectionDetailsView.connectionType) {
            ServerConnectionType.CLOUD_CONNECTION -> {
                when(mServerConnectionDetailsView.cloudRegion) {
                    // A custom cloud region uses the URL typed by the user; any other region uses
                    // its own base URL.
                    CloudRegion.CUSTOM -> ServerUrlPair.parse(mServerConnectionDetailsView.customCloudUrl, true)
                    else -> ServerUrlPair.parse(mServerConnectionDetailsView.cloudRegion.baseUrl, true)
                }
            }
            else -> ServerUrlPair.parse(mServerConnectionDetailsView.address)
        }

        // Read once at the start, so edits to the field during the request do not change the key.
        val enrolmentCode = mEnrolmentCodeField.text.toString()
        val enrolmentKey = getEnrolmentKey(enrolmentCode)
        val deviceName = getDeviceName()

        // flatMap defers the network call until the key pair exists, and observeOn delivers it on
        // the main thread before the request is built.
        return mNewKeyPair.observeOn(AndroidMainThreadScheduler.instance()).flatMap { newKeyPair ->
            val encryptedPublicKey = aesEncryptKey(newKeyPair.publicKey, enrolmentKey)
            val publicKeyHash = newKeyPair.sha256PublicKeyHash
            val enrolmentKeyHash = Util.sha256Hash(enrolmentKey)

            val session = DefaultSession(this)

            try {

                // The server receives the device name, the public key encrypted with the enrolment
                // key, and SHA-256 hashes of both keys. The map turns the JSON reply into a
                // Server, and an empty body raises JSONException, which reaches the subscriber's
                // error handler.
                session.enrol(serverUrlPair.enrolmentUrl, deviceName, encryptedPublicKey, publicKeyHash, enrolmentKeyHash).map { jsonResponse ->

                    val responseBody = jsonResponse.jsonObject ?: throw JSONException("Empty enrolment response")

                    LOG.info(String.format("Enrolled - %s", responseBody.toString()))

                    // Success: create the server from the returned certificates
                    val server = createServerFromResponse(
                        response = responseBody,
                        enrolmentKey = enrolmentKey,
                        connectionType = mServerConnectionDetailsView.connectionType,
                        cloudRegion = mServerConnectionDetailsView.cloudRegion,
                        url = serverUrlPair.baseUrl,
                        serverId = mServerId,
                        keyStoreAlias = newKeyPair.keyStoreAlias
                    )
                    server
                }
            } catch(e1: MalformedURLException) {
                // Turns a bad enrolment URL into an error Observable, so it reaches the same error
                // handler instead of escaping from flatMap.
                Observable.error(e1)
            }
        }
    }

    private fun enterEnrollingState()
    {
        // The button label shows that a second click cancels; the keyboard is hidden so the
        // progress bar can be seen.
        mEnrolButton.text = resources.getString(R.string.cancel)
        currentFocus?.let { Util.hideKeyboard(this, it) }
        mProgressBar.visibility = View.VISIBLE
    }

    private fun enterReadyState()
    {
        // Reverses enterEnrollingState after success, failure or cancel.
        mProgressBar.visibility = View.INVISIBLE
        mEnrolButton.text = resources.getString(R.string.submit)
    }

    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When exit is not allowed the enabled callback still consumes the back press, so
            // nothing happens. Otherwise the pair is marked for deletion and LoginActivity
            // restarts the task, which ends this activity.
            if (intent.getBooleanExtra(ALLOWS_EXIT, true)) {
                mDestroyKeyPair = true
                val entryPointIntent = Intent(this@AddServerActivity, LoginActivity::class.java)
                entryPointIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(entryPointIntent)
            }
        }
    }

    private fun getDeviceName(): String {
        // construct our device name
        val manufacturer: String =  Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the manufacturer: manufacturer "M" with model "X1" gives "M X1", while
        // model "M X1" is returned as is.
        return if(model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    // Capitalises text and auto inserts hyphens
    class HyphenatingTextWatcher : TextWatcher {

        /**
         * Set while afterTextChanged replaces the text, because that replacement calls
         * afterTextChanged again.
         */
        var selfChange = false
        /**
         * Characters added minus characters removed by the latest edit; it is positive only when
         * the text grew.
         */
        var changeDelta = 0

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            changeDelta = after - count
        }

        override fun afterTextChanged(s: Editable) {
            // Skips the nested callback caused by the replace below, which would otherwise
            // recurse.
            if (selfChange) {return}

            val cursor = Selection.getSelectionEnd(s)

            // Uses the cursor position from before reformatting to decide whether an inserted
            // hyphen landed at the cursor.
            val (newText, needsCursorMove) = reformat(s, cursor)

            if (newText != s) {

                // replace runs every watcher again, including this one, so the flag must be set
                // before it and cleared after it.
                selfChange = true
                s.replace(0, s.length, newText)
                selfChange = false

                // Worked case: typing "abcde" with the cursor at 5 becomes "ABCD-E". The hyphen
                // made the length 5, which equals the cursor, so the cursor moves to 6 and stays
                // after the E.
                if (needsCursorMove && changeDelta > 0) {
                    // Only move the cursor when the text is growing, as when it is shrinking the cursor
                    // movement is either irrelevant or could be actively destructive.
                    Selection.setSelection(s as Spannable,cursor + 1)
                }
            }
        }

        //enrolment code char filters
        private fun reformat(chars: CharSequence, cursor: Int): Pair<CharSequence, Boolean> {
            // Rebuilds the code from scratch, dropping existing hyphens (which are not in the
            // alphabet) and any other invalid characters.
            val v = StringBuilder(20)
            var needsCursorMove = false
            for(c in chars) {
                // The check ignores case, so lowercase input is kept and uppercased below.
                if(!ENROLMENT_CODE_CHARS.contains(c, true)) {
                    // not a valid char
                    continue
                }

                // Append a '-' after each group of four characters
                if(v.length == 4 || v.length == 9 || v.length == 14) {
                    // A hyphen is added only before a fifth, tenth or fifteenth valid character,
                    // so a trailing hyphen is never left behind.
                    v.append("-")
                    if (cursor == v.length) {
                        needsCursorMove = true
                    }
                }

                v.append(c.uppercaseChar())
                // Stops at 19 characters: 16 symbols and 3 hyphens, matching the field's length
                // filter.
                if(v.length >= 19 /* enrolment code length */) break
            }

            // The StringBuilder is returned as the CharSequence that afterTextChanged writes into
            // the Editable.
            return Pair(v, needsCursorMove)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
