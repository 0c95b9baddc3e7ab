/*
 * Keeps one JSON record per message under "m:<id>" in private preferences, plus a set of ids whose
 * latest state still has to be reported. begin creates a record, mark and recordPart move its
 * status forward, reports hands an owner up to ten pending states, and acknowledge clears them.
 * prune later drops old finished records that are no longer pending.
 */
package tech.renrador.mobile

import android.content.Context
import org.json.JSONObject

/**
 * État de livraison minimal des SMS en vol. Un enregistrement existe dès que
 * l'envoi démarre, avant même le dépôt OEM, afin qu'un résultat rapide ne puisse
 * arriver si tôt qu'il soit dépourvu d'enregistrement.
 */
class SmsDeliveryLedger(context: Context) {
  private val prefs = context.getSharedPreferences("smsv_delivery_ledger", Context.MODE_PRIVATE)

  init {
    // Moves a legacy single "entries" object into per-id keys once; check throws if the commit
    // fails.
    synchronized(lock) {
      prefs.getString("entries", null)?.let { legacy ->
        val old = JSONObject(legacy)
        val editor = prefs.edit()
        old.keys().forEach { id -> editor.putString("m:$id", old.getJSONObject(id).toString()) }
        check(editor.remove("entries").commit())
      }
    }
  }

  private fun entry(id: String): JSONObject? = prefs.getString("m:$id", null)?.let(::JSONObject)

  fun status(id: String): String? = synchronized(lock) { entry(id)?.optString("status") }

  /**
   * Enregistre un dossier SANS écraser un existant.
   */
  fun begin(id: String, parts: Int, owner: String): Boolean = synchronized(lock) {
    // Returns false on duplicates so a second begin cannot reset a record that has already
    // advanced.
    if (entry(id) != null) return false
    val json = JSONObject()
      .put("status", "unknown")
      .put("parts", parts)
      .put("owner", owner)
    write(id, json)
    return true
  }

  fun mark(id: String, status: String) {
    synchronized(lock) {
      val json = entry(id) ?: return
      val current = json.optString("status")
      // && binds tighter: delivered is final, and sent can only move on to delivered; for example,
      // sent followed by failed is ignored.
      if (current == "delivered" || current == "sent" && status != "delivered") return
      json.put("status", status)
      write(id, json)
    }
  }

  fun recordPart(id: String, part: Int, delivered: Boolean, success: Boolean) {
    synchronized(lock) {
      val json = entry(id) ?: return
      if (json.optString("status") == "delivered") return
      val key = if (delivered) "delivery" else "sent"
      val map = json.optJSONObject(key) ?: JSONObject()
      map.put(part.toString(), success)
      json.put(key, map)
      val total = json.optInt("parts", 1)
      // With parts=2: sent {0:true,1:true} gives "sent"; {0:false,1:false} gives "failed";
      // {0:true,1:false} leaves the status as it is.
      val done = (0 until total).all { map.optBoolean(it.toString(), false) }
      if (done) json.put("status", if (delivered) "delivered" else "sent")
      if (!delivered && map.length() == total && (0 until total).none { map.optBoolean(it.toString(), false) }) {
        json.put("status", "failed")
      }
      write(id, json)
    }
  }

  fun reports(owner: String): List<Pair<String, String>> = synchronized(lock) {
    prefs.getStringSet(PENDING, emptySet()).orEmpty()
      .asSequence()
      .filter { id -> entry(id)?.optString("owner") == owner }
      .take(10)
      .mapNotNull { id -> status(id)?.let { id to it } }
      .toList()
  }

  fun acknowledge(id: String, reportedStatus: String) {
    synchronized(lock) {
      // A status that changed after being reported keeps the id pending, so the new state is
      // reported too.
      if (status(id) != reportedStatus) return
      val set = prefs.getStringSet(PENDING, emptySet()).orEmpty().toMutableSet()
      set.remove(id)
      check(prefs.edit().putStringSet(PENDING, set).commit())
    }
  }

  private fun write(id: String, json: JSONObject) {
    val set = prefs.getStringSet(PENDING, emptySet()).orEmpty().toMutableSet()
    // Every write re-queues the id for reporting.
    set.add(id)
    json.put("updatedAt", System.currentTimeMillis())
    // écriture synchrone : l'état doit être durable avant d'être relu.
    check(prefs.edit()
      .putString("m:$id", json.toString())
      .putStringSet(PENDING, set)
      .commit())
  }

  /**
   * Maintenance au plus quotidienne : les états terminés et déjà rapportés sont
   * conservés 30 jours, puis purgés.
   */
  fun prune() = synchronized(lock) {
    val now = System.currentTimeMillis()
    // Runs at most once per 24 hours; last_prune is stored even when nothing is removed.
    if (now - prefs.getLong("last_prune", 0) < 86_400_000L) return@synchronized
    val pending = prefs.getStringSet(PENDING, emptySet()).orEmpty()
    val editor = prefs.edit().putLong("last_prune", now)
    prefs.all.forEach { (key, value) ->
      if (!key.startsWith("m:") || value !is String) return@forEach
      val id = key.substring(2)
      // Ids still waiting to be reported are never purged.
      if (id in pending) return@forEach
      val json = JSONObject(value)
      if (json.optString("status") in listOf("sent", "delivered", "failed") &&
        now - json.optLong("updatedAt") > 30L * 86_400_000L
      ) editor.remove(key)
    }
    check(editor.commit())
  }

  companion object {
    /**
     * Shared by all instances, since they read and write the same preferences file.
     */
    private val lock = Any()
    private const val PENDING = "pending_reports"
  }
}
