/*
 * Binds one author (picture, name and role) into a reusable list row, styling the text from a
 * CosmosUiConfig theme. The views are found lazily, so theme colours and fonts are applied the
 * first time update touches each view. Only the optional background is styled in init. Callers get
 * a holder from newInstance, which inflates the layout, and then call update for each author bound
 * to the row.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class AuthorViewHolder(itemView: View, theme: CosmosUiConfig) : RecyclerView.ViewHolder(itemView) {

    /**
     Holder for Article Author Widget. It contains article author image, author name and author role.
     */
    private val authorImageview: CircleImageView by lazy {
        itemView.findViewById<CircleImageView>(R.id.author_image)
    }

    /**
     * The name colour always comes from theme.colorMeta. The role view below keeps its layout
     * colour unless theme.colorDuration is non-null.
     */
    private val authorNameView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.author_name).apply {
            setTextColor(theme.colorMeta)
            typeface = theme.fontAuthor
        }
    }

    private val authorRoleView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.author_role).apply {
            theme.colorDuration?.let {
                setTextColor(it)
            }
            typeface = theme.fontAuthor
        }
    }

    /**
     * This is nullable because the layout may not contain bg_author, in which case init skips the
     * background colour.
     */
    private val authorBackground: ConstraintLayout? by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.bg_author)
    }

    init {
        authorBackground?.setBackgroundColor(theme.colorBackground)
    }

    fun update(author: CosmosAuthor) {

        val image = author.image
        val title = author.title

        // Each field sets VISIBLE as well as GONE because the holder is reused. A row that hid a
        // missing value for one author must show that view again for the next.
        if (image != null) {
            authorImageview.visibility = View.VISIBLE
            // While the full image loads, the placeholder is built from image.blur.
            Picasso.with(itemView.context).load(image.url)
                    .placeholder(UiUtils.drawableFromBase64(image.blur, "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", itemView.context, R.drawable.placeholder_animation))
                    .into(authorImageview)

        } else {
            authorImageview.visibility = View.GONE
        }

        val name = author.name
        if (name != null) {
            authorNameView.visibility = View.VISIBLE
            authorNameView.text = name
        } else {
            authorNameView.visibility = View.GONE
        }

        if (title != null) {
            authorRoleView.visibility = View.VISIBLE
            authorRoleView.text = title
        } else {
            authorRoleView.visibility = View.GONE
        }
    }

    companion object {

        fun createView(parentView: ViewGroup?): View {
            // attachToRoot is false because RecyclerView adds the row itself.
            return LayoutInflater.from(parentView?.context)
                    .inflate(R.layout.holder_author, parentView, false)
        }

        fun newInstance(parentView: ViewGroup?, theme: CosmosUiConfig): AuthorViewHolder {
            return AuthorViewHolder(createView(parentView), theme)
        }
    }
}
