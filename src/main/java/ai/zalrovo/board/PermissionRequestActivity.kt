/*
 * Asks for one runtime permission named by the "permission" extra (record audio if absent), then
 * broadcasts the outcome in a "permissionResult" extra and finishes. If the permission is already
 * granted, it broadcasts granted at once without prompting; otherwise the system dialog's reply
 * arrives in onRequestPermissionsResult.
 */
package ai.zalrovo.board

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionRequestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permission = intent.getStringExtra("permission") ?: Manifest.permission.RECORD_AUDIO
        val requestCode = intent.getIntExtra("requestCode", 200)

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        } else {
            sendPermissionResult(PackageManager.PERMISSION_GRANTED)
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Replies for any other request code are ignored and leave the activity open. The code is
        // read from the same extra with the same default of 200, so it matches the code that was
        // sent.
        if (requestCode == intent.getIntExtra("requestCode", 200)) {
            // An empty result array, as when the request is cancelled, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendPermissionResult(PackageManager.PERMISSION_GRANTED)
            } else {
                sendPermissionResult(PackageManager.PERMISSION_DENIED)
            }
            finish()
        }
    }

    private fun sendPermissionResult(result: Int) {
        val intent = Intent("ai.zalrovo.board.REQUEST_PERMISSION")
        intent.putExtra("permissionResult", result)
        sendBroadcast(intent)
    }
}
