/*
 * DeviceDetailActivity implements this to store the block once the user confirms.
 */
package listeners

interface BlockDeviceCallback {
    fun onBlockConfirmed()
}
