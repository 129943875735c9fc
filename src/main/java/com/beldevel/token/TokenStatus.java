/*
 * Gson reads "on" as PROTECTED and "off" as OPEN.
 */
package com.beldevel.token;

import com.google.gson.annotations.SerializedName;

public enum TokenStatus {
   @SerializedName("on")
   PROTECTED,
   @SerializedName("off")
   OPEN
}
