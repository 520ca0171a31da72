package com.lanviren.swkrylzj.util

import com.google.gson.reflect.TypeToken

// Gson type token for a list of LineNodeData
@Suppress("unused")
private class LineNodeDataListType : TypeToken<List<SpeedTestManager.LineNodeData>>()
