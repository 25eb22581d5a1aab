/*
 * Empty device-admin receiver; every callback keeps the DeviceAdminReceiver default behavior.
 */
package com.welviren.agent.core

import android.app.admin.DeviceAdminReceiver

class AgentDeviceAdmin : DeviceAdminReceiver()
