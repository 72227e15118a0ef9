package app.db.access

import android.app.Application
import com.renlevex.app.db.database.AppDatabase

/**
 * init must run before dao is read, or reading the lateinit application throws.
 */
object DatabaseProvider {
    lateinit var application: Application

    val dao: ChatDao get() = AppDatabase.getDatabase(application).messageDao

    fun init(app: Application) {
        application = app
        // Opens the database once at startup so later dao reads reuse it.
        AppDatabase.getDatabase(application)
    }
}
