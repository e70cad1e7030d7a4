/*
 * Bundles ten settings values so they can travel through a Parcel: two Activity classes, app
 * version data, a colour int, four slugs and a store name. writeToParcel writes the values in
 * declaration order, and Creator.createFromParcel reads them back in exactly that order. Any field
 * that is added, removed or reordered must change both methods together. The companion's invoke
 * builds the same object from the app's own parameter names.
 */
package com.galravan.sdk.ui.model

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

data class CosmosSettingsConfig(
    val loginIntentTargetClass: Class<out Activity>,
    val intentTargetClass: Class<out Activity>,
    val appVersionName: String,
    val appVersionCode: Int,
    val btnColour: Int,
    val aboutSlug: String,
    val contactSlug: String,
    val termsSlug: String,
    val privacySlug: String,
    val appPlayStoreName: String
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosSettingsConfig> = Creator()

        /** The same settings under the names the app gives them. */
        operator fun invoke(
            signInActivity: Class<out Activity>,
            reloadActivity: Class<out Activity>,
            cosmosSettingsAppVersion: String,
            cosmosSettingsAppVersionCode: Int,
            cosmosSettingsAccentColor: Int,
            cosmosAppSettingsAboutPageId: String,
            cosmosAppSettingsContactPageId: String,
            cosmosAppSettingsTermPageId: String,
            cosmosAppSettingsPrivacyPageId: String,
            applicationId: String
        ) = CosmosSettingsConfig(
            signInActivity, reloadActivity, cosmosSettingsAppVersion, cosmosSettingsAppVersionCode,
            cosmosSettingsAccentColor, cosmosAppSettingsAboutPageId, cosmosAppSettingsContactPageId,
            cosmosAppSettingsTermPageId, cosmosAppSettingsPrivacyPageId, applicationId
        )
    }

    class Creator : Parcelable.Creator<CosmosSettingsConfig> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): CosmosSettingsConfig {
            // The activity classes come back through Java serialization, which is why the casts
            // are unchecked. Each !! throws if its string slot holds null, and writeToParcel never
            // writes one because every String property is non-null.
            return CosmosSettingsConfig(
                parcel.readSerializable() as Class<out Activity>,
                parcel.readSerializable() as Class<out Activity>,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CosmosSettingsConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Class implements Serializable, so writeSerializable can store it; the two classes go
        // first to match the read order.
        parcel.writeSerializable(loginIntentTargetClass)
        parcel.writeSerializable(intentTargetClass)
        parcel.writeString(appVersionName)
        parcel.writeInt(appVersionCode)
        parcel.writeInt(btnColour)
        parcel.writeString(aboutSlug)
        parcel.writeString(contactSlug)
        parcel.writeString(termsSlug)
        parcel.writeString(privacySlug)
        parcel.writeString(appPlayStoreName)
    }
}
