package app.db.access

import android.app.Application
import com.renlevex.app.db.database.AppDatabase

/**
 * init must run before getDao, or reading the lateinit application throws.
 */
object DatabaseProvider {
    lateinit var application: Application

    fun getDao(): ChatDao = AppDatabase.getDatabase(application).getMessageDao()

    fun init(app: Application) {
        application = app
        // Opens the database once at startup so later getDao calls reuse it.
        AppDatabase.getDatabase(application)
    }
}
