package au.com.elrebex.myfoodlink

import android.app.Application
import android.content.res.Resources

import com.facebook.stetho.Stetho

class FoodApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before any activity is created, so code without a Context can reach app resources.
        sResources = resources
        // The inspection bridge exposes databases, preferences and traffic, so only debug builds start it.
        if (BuildConfig.DEBUG) Stetho.initializeWithDefaults(this)
    }

    companion object {
        @JvmStatic
        var sResources: Resources? = null
    }
}
