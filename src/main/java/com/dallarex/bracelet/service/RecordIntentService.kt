/*
 * Saves a batch of BraceletDevice records off the main thread. start puts a copy of the list in an
 * intent extra and launches the service, and onHandleIntent reads it back on the IntentService
 * worker thread and passes it to BraceletDeviceRepository.saveAll.
 */
package com.dallarex.bracelet.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import app.repository.BraceletDeviceRepository
import com.dallarex.bracelet.entity.db.BraceletDevice

class RecordIntentService : IntentService("RecordIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val mAbnormalList: java.util.ArrayList<BraceletDevice>? = intent.getParcelableArrayListExtra("AbnormalList")
            // When the intent or its extra is null, nothing is saved and nothing is logged.
            if (mAbnormalList != null) {
                BraceletDeviceRepository.getInstance().saveAll(mAbnormalList)
                Log.i("jdoe", "RecordIntentService  " + mAbnormalList.size)
            }
        }
    }

    companion object {

        fun start(context: Context, mAbnormalList: java.util.ArrayList<BraceletDevice>) {
            val intent = Intent(context, RecordIntentService::class.java)
            intent.putParcelableArrayListExtra("AbnormalList", ArrayList(mAbnormalList))
            context.startService(intent)
        }

    }

}
