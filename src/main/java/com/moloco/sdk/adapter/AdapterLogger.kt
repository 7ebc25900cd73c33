package com.moloco.sdk.adapter

/**
 * The tag and build type that an adapter logs with.
 */
class AdapterLogger(val TAG: String, val isDebugBuild: Boolean = false)
