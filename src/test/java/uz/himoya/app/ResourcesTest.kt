package uz.himoya.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build: aapt's resource table gives every id of the committed R.java (values/public.xml). */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyCommittedIdIsTheResourceTablesOwn() {
        for (type in R::class.java.classes) for (field in type.fields) {
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals("${type.simpleName}/$name", field.getInt(null), app.resources.getIdentifier(name, type.simpleName, app.packageName))
        }
    }
}
