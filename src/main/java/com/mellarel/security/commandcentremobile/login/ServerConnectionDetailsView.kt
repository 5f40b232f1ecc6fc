/*
 * Binds an existing layout to a form for picking how to reach a server: direct address, cloud
 * region with an optional custom URL, or a demo site. Two pickers built on AlertDialog lists feed
 * setConnectionType and setCloudRegion, which keep the selection fields, the labels and which
 * sub-views are visible in step. Selections live in private fields, while the typed address and
 * custom URL are read back from the text boxes through the address and customCloudUrl getters.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Util

import java.net.MalformedURLException
import java.net.URL

class ServerConnectionDetailsView(context: Context, view: View, server: Server?, demoSiteExists: Boolean) {
    companion object {
        private const val DEMO_SITE_ADDRESS = "demo"
    }

    var delegate: ServerConnectionDetailsDelegate? = null;
    /**
     * A null server means a new entry is being created; only new entries may be offered the demo
     * site and keep the type picker once demo is chosen.
     */
    private val mIsNewServer = server == null
    private lateinit var mServerConnectionTypeView: View
    private lateinit var mServerConnectionTypeLabel: TextView
    private lateinit var mServerAddressView: View
    private lateinit var mServerAddressTextBox: EditText
    private lateinit var mServerCloudRegionView: View
    private lateinit var mServerCloudRegionLabel: TextView
    private lateinit var mServerCloudCustomView: View
    private lateinit var mServerCloudCustomUrlTextBox: EditText

    private var mAddress = server?.serverAddress ?: ""
    private var mConnectionType: ServerConnectionType = server?.connectionType ?: ServerConnectionType.DEFAULT
    private var mCloudRegion: CloudRegion = server?.cloudRegion ?: CloudRegion.DEFAULT
    private var mCustomCloudBaseUrl = server?.customCloudUrl

    val connectionType: ServerConnectionType
        get() = mConnectionType
    val cloudRegion: CloudRegion
        get() = mCloudRegion

    init{
        mServerConnectionTypeView = view.findViewById(R.id.server_connection_type_view)
        mServerConnectionTypeLabel = view.findViewById(R.id.server_connection_type)
        mServerAddressView = view.findViewById(R.id.server_address_view)
        mServerAddressTextBox = view.findViewById(R.id.server_address_textbox)
        mServerCloudRegionView = view.findViewById(R.id.server_cloud_region_view)
        mServerCloudRegionLabel = view.findViewById(R.id.server_cloud_region)
        mServerCloudCustomView = view.findViewById(R.id.server_cloud_custom_url_view)
        mServerCloudCustomUrlTextBox = view.findViewById(R.id.server_cloud_custom_url_textbox)

        view.findViewById<View>(R.id.server_connection_type_clickable_view).setOnClickListener {
            // The demo option is offered only when creating a server and no demo site is already
            // configured.
            val connectionTypes = if (mIsNewServer && !demoSiteExists)
                listOf(ServerConnectionType.DIRECT_CONNECTION, ServerConnectionType.CLOUD_CONNECTION, ServerConnectionType.DEMO_SITE)
            else
                listOf(ServerConnectionType.DIRECT_CONNECTION, ServerConnectionType.CLOUD_CONNECTION)
            // associateWith keeps insertion order, so the label array and the key array built from
            // this map share indices, and the dialog's `which` index maps back to the right type.
            val connectionTypesLabels = connectionTypes.associateWith { context.getString(it.stringId) }

            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.server_details_connect_via)
            builder.setItems(connectionTypesLabels.values.toTypedArray()) { _, which ->
                val type = connectionTypesLabels.keys.toTypedArray()[which]
                setConnectionType(type)

                if (type == ServerConnectionType.DIRECT_CONNECTION) {
                    mServerAddressTextBox.requestFocus()
                }
                else if (type == ServerConnectionType.CLOUD_CONNECTION && cloudRegion == CloudRegion.CUSTOM) {
                    mServerCloudCustomUrlTextBox.requestFocus()
                }
                else if (type == ServerConnectionType.DEMO_SITE) {
                    Util.hideKeyboard(context, view)
                }
            }
            builder.show()
        }

        view.findViewById<View>(R.id.server_cloud_region_clickable_view).setOnClickListener {
            val cloudRegions = CloudRegion.values()
            val cloudRegionLabels = cloudRegions.associateWith { context.getString(it.stringId) }

            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.server_details_cloud_connection_region)
            builder.setItems(cloudRegionLabels.values.toTypedArray()) { _, which ->
                val region = cloudRegionLabels.keys.toTypedArray()[which]
                setCloudRegion(region)

                if (region == CloudRegion.CUSTOM) {
                    mServerCloudCustomUrlTextBox.requestFocus()
                }
            }
            builder.show()
        }

        // A demo server skips setCloudRegion, so the region label keeps its layout text;
        // setConnectionType has already hidden the region and custom URL views.
        if (mConnectionType == ServerConnectionType.DEMO_SITE) {
            setConnectionType(ServerConnectionType.DEMO_SITE)
        }
        else {
            // setConnectionType runs first but already reads mCloudRegion from the server, so the
            // custom URL view's visibility is right before setCloudRegion repeats it.
            setConnectionType(mConnectionType)
            setCloudRegion(mCloudRegion)
        }

        // Show the port only when it differs from the default one
        try {
            // An empty or unparsable address throws MalformedURLException and leaves the text box
            // as the layout set it.
            val url = URL(mAddress)
            val hostAddressWithPort = if (url.port == -1 || url.port == Server.DEFAULT_SERVER_BASE_PORT) {
                url.host
            }
            else {
                "${url.host}:${url.port}"
            }
            mServerAddressTextBox.setText(hostAddressWithPort)
        }
        catch (e: MalformedURLException) {
        }

        try {
            // The same host-and-port trimming is applied to the custom cloud URL, measured against
            // the cloud proxy's default port.
            val url = URL(mCustomCloudBaseUrl)
            val hostAddressWithPort = if (url.port == -1 || url.port == Server.DEFAULT_CLOUD_PROXY_PORT) {
                url.host
            }
            else {
                "${url.host}:${url.port}"
            }
            mServerCloudCustomUrlTextBox.setText(hostAddressWithPort)
        }
        catch (e: MalformedURLException) {
        }
    }

    val address: String
        get() = if (connectionType == ServerConnectionType.DEMO_SITE) DEMO_SITE_ADDRESS else mServerAddressTextBox.text.toString()
    val customCloudUrl: String
        get() = mServerCloudCustomUrlTextBox.text.toString()

    private fun setConnectionType(connectionType: ServerConnectionType) {
        mConnectionType = connectionType
        mServerConnectionTypeLabel.setText(connectionType.stringId)
        when (connectionType) {
            ServerConnectionType.DIRECT_CONNECTION -> {
                mServerAddressView.visibility = View.VISIBLE
                mServerCloudRegionView.visibility = View.GONE
                mServerCloudCustomView.visibility = View.GONE
            }
            ServerConnectionType.CLOUD_CONNECTION -> {
                mServerCloudRegionView.visibility = View.VISIBLE
                mServerCloudCustomView.visibility = if (mCloudRegion == CloudRegion.CUSTOM) View.VISIBLE else View.GONE
                mServerAddressView.visibility = View.GONE
            }
            ServerConnectionType.DEMO_SITE -> {
                mServerAddressView.visibility = View.GONE
                mServerCloudRegionView.visibility = View.GONE
                mServerCloudCustomView.visibility = View.GONE

                // Editing an existing demo server hides the whole type row, so its connection type
                // can no longer be changed.
                if (!mIsNewServer) {
                    mServerConnectionTypeView.visibility = View.GONE
                }
            }
        }
        // Calls made from init run before any delegate can be assigned, so only later choices in
        // the picker reach the delegate.
        delegate?.onConnectionTypeChanged(connectionType)
    }

    private fun setCloudRegion(region: CloudRegion) {
        mCloudRegion = region
        mServerCloudRegionLabel.setText(region.stringId)
        // The custom URL box appears only when both the region is CUSTOM and the connection is
        // cloud, the same rule the cloud branch of setConnectionType applies.
        mServerCloudCustomView.visibility = if (region == CloudRegion.CUSTOM && mConnectionType == ServerConnectionType.CLOUD_CONNECTION) View.VISIBLE else View.GONE
    }
}
