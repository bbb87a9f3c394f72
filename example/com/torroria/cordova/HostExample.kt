/*
 * Reads a JSON array of steps and replays them in order against one CordovaHost, printing each
 * step and its outcome, then prints every event history of the service. A failing action never
 * stops the run: its error status, unhandled case or exception is printed instead.
 */
package com.torroria.cordova

import android.os.Bundle
import com.calvolia.torroria.TorroRiaService.EventHistoryType
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: plays the Cordova host around TorroRiaPlugin and runs the steps of a JSON file (the
 * system property "steps", else example/steps.json). A step is {"action": NAME, "args": [...]},
 * {"max": {...}} or {"levelplay": {...}}. Logcat goes to standard output.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // Set before CordovaHost is built, so the log lines of the Facebook setup are printed too.
        ShadowLog.stream = System.out
        val host = CordovaHost()
        val steps = JSONArray(File(System.getProperty("steps") ?: "example/steps.json").readText())
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            println(">> step ${i + 1}: $step")
            // A step with a max key is published as MAX revenue even if it also names an action;
            // levelplay is checked next.
            when {
                step.has("max") -> host.publishMaxRevenue(bundleOf(step.getJSONObject("max")))
                step.has("levelplay") -> host.levelPlayImpression(step.getJSONObject("levelplay"))
                else -> println("<< " + try {
                    // A missing action makes getString throw a JSONException, which is caught and
                    // printed like any other failure; missing args become an empty array.
                    host.execute(step.getString("action"), step.optJSONArray("args") ?: JSONArray())
                        ?.let { "${PluginResult.StatusMessages[it.status]}: ${it.message}" }
                        ?: "not handled: execute returned false"
                } catch (e: Exception) {
                    "execute threw $e"
                })
            }
        }
        val service = host.service ?: return println("== no service: init never ran")
        for (type in EventHistoryType.values()) {
            println("== $type history")
            service.getEventHistory(type).history.forEach { println("   $it") }
        }
    }

    /**
     * Numbers become doubles and everything else its text, so {"revenue": 1, "ok": true} gives
     * revenue 1.0 and ok "true".
     */
    private fun bundleOf(json: JSONObject) = Bundle().also { bundle ->
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                is Number -> bundle.putDouble(key, value.toDouble())
                else -> bundle.putString(key, value.toString())
            }
        }
    }
}
