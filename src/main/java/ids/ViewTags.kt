/*
 * One shared resource id, so tag reads and writes agree.
 */
package ids

import com.evmerel.bledevice.R

object ViewTags {
    /**
     * The View tag key under which setHidden stores its flag.
     */
    val hiddenTag: Int = R.id.hiddenTag
}
