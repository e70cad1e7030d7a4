/*
 * Binds one author record into a RecyclerView row: photo, name, title, bio and up to three
 * social-link icons, each shown only when its value is present and hidden otherwise. Theme colors
 * and fonts from the UI config are applied to each text view the first time its lazy property is
 * touched, which happens inside update. The companion inflates the row layout and builds the
 * holder, and the adapter then calls update on each bind. Taps on social icons go through the
 * private navigation helpers, which try an app first and fall back to a browser.
 */
package com.galravan.sdk.ui.viewholder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

internal class AuthorSummaryHolder(itemView: View, private val theme: CosmosUiConfig) : RecyclerView.ViewHolder(itemView) {

    private val authorImageview: CircleImageView by lazy { itemView.findViewById<CircleImageView>(R.id.author_image) }
    /**
     * Color falls back to the general text color when colorOverTitle is null, and this styling
     * runs only once per holder, on first access.
     */
    private val authorNameView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.author_name).apply {
            setTextColor(theme.colorOverTitle ?: theme.colorText)
            typeface = theme.fontTitle
        }
    }
    private val authorTitleView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.author_title).apply {
            // Three-step color fallback: duration color, then subtitle color, then the general
            // text color.
            setTextColor(theme.colorDuration ?: theme.colorSubTitle ?: theme.colorText)
            typeface = theme.fontSubTitle
        }
    }
    private val authorBioView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.author_bio).apply {
            setTextColor(theme.colorOverTitle ?: theme.colorText)
            typeface = theme.fontSubTitle
        }
    }
    val authorFacebookView: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.author_facebook) }
    val authorTwitterView: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.author_twitter) }
    val authorInstagramView: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.author_instagram) }

    /**
     * Declared nullable so the init call below tolerates a layout without this id.
     */
    private val authorBackground: ConstraintLayout? by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.bg_author_summary)
    }

    /**
     * Runs at construction, so the background is themed before any bind.
     */
    init {
        authorBackground?.setBackgroundColor(theme.colorBackground)
    }

    /**
     * A null author hides the image, every text view and every icon. Each branch sets visibility
     * explicitly, which matters because recycled holders would otherwise keep the previous row's
     * state.
     */
    fun update(author: CosmosAuthor?) {
        val authorImage = author?.image

        authorImage?.let {
            authorImageview.visibility = View.VISIBLE
            // Until the image at url loads, Picasso shows a placeholder that UiUtils builds from
            // the image's blur data, a fixed Base64 string, the context and an animated drawable
            // resource.
            Picasso.with(itemView.context).load(authorImage.url)
                //low quality placeholder
                .placeholder(
                    UiUtils.drawableFromBase64(
                        authorImage.blur,
                        "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7",
                        itemView.context,
                        R.drawable.placeholder_animation
                    )
                )
                .into(authorImageview)
        } ?: run {
            authorImageview.visibility = View.GONE
        }

        val authorName = author?.name

        // isNullOrEmpty treats "" like null, so an empty name hides the view rather than leaving a
        // blank line.
        if (!authorName.isNullOrEmpty()) {
            authorNameView.text = authorName
            authorNameView.visibility = View.VISIBLE
        } else {
            authorNameView.visibility = View.GONE
        }

        val authorTitle = author?.title
        if (!authorTitle.isNullOrEmpty()) {
            authorTitleView.text = authorTitle
            authorTitleView.visibility = View.VISIBLE
        } else {
            authorTitleView.visibility = View.GONE
        }

        val authorBio = author?.bio
        if (!authorBio.isNullOrEmpty()) {
            authorBioView.text = authorBio
            authorBioView.visibility = View.VISIBLE
        } else {
            authorBioView.visibility = View.GONE
        }


        val authorFacebookLink = author?.social?.facebook
        if (!authorFacebookLink.isNullOrEmpty()) {
            authorFacebookView.visibility = View.VISIBLE
        } else {
            authorFacebookView.visibility = View.GONE
        }

        // The listener is replaced on every update and captures this call's link, so a recycled
        // row never opens the previous author's page; a null link makes the tap do nothing.
        authorFacebookView.setOnClickListener {
            authorFacebookLink?.let {
                // abre facebook (app ou browser)
                try {
                    itemView.context.packageManager.getPackageInfo("com.facebook.katana", 0)
                    gotoFacebook(authorFacebookLink)
                } catch (e: PackageManager.NameNotFoundException) {
                    gotoSocialMedia(authorFacebookLink)
                }
            }
        }

        val authorTwitterLink = author?.social?.twitter
        if (!authorTwitterLink.isNullOrEmpty()) {
            authorTwitterView.visibility = View.VISIBLE
        } else {
            authorTwitterView.visibility = View.GONE
        }

        authorTwitterView.setOnClickListener {
            authorTwitterLink?.let {
                gotoSocialMedia(authorTwitterLink)
            }
        }

        val authorInstagramLink = author?.social?.instagram
        if (!authorInstagramLink.isNullOrEmpty()) {
            authorInstagramView.visibility = View.VISIBLE
        } else {
            authorInstagramView.visibility = View.GONE
        }

        authorInstagramView.setOnClickListener {
            authorInstagramLink?.let {
                gotoSocialMedia(authorInstagramLink)
            }
        }
    }

    private fun gotoSocialMedia(authorSocialMediaLink: String) {
        val authorSocialMediaUri = Uri.parse(authorSocialMediaLink)
        // Both URIs are the same here, so ACTION_VIEW may open any app that handles the link, and
        // the browser fallback gets the identical link.
        gotoSocialMedia(authorSocialMediaUri, authorSocialMediaUri)
    }

    private fun gotoFacebook(authorSocialMediaLink: String) {
        val facebookIntent = Uri.parse("fb://facewebmodal/f?href=$authorSocialMediaLink")
        val browser = Uri.parse(authorSocialMediaLink)
        gotoSocialMedia(facebookIntent, browser)
    }

    private fun gotoSocialMedia(mobileAppUri: Uri, browserUri: Uri) {
        try {
            // we first try to open the link using a mobile app, like Facebook
            val intent = Intent(Intent.ACTION_VIEW, mobileAppUri)
            // startActivity throws ActivityNotFoundException when nothing handles the URI, and
            // that exception is what triggers the browser fallback below.
            itemView.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // if no app was found, we open the link in a browser
            UiUtils.gotoBrowser(browserUri, itemView.context)
        }
    }

    companion object {
        fun createView(parentView: ViewGroup): View {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // still passed so the inflated view gets layout params from it.
            return LayoutInflater.from(parentView.context).inflate(R.layout.holder_author_summary, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): AuthorSummaryHolder {
            return AuthorSummaryHolder(createView(parentView), theme)
        }
    }

}
