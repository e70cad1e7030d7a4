// Stand-in for thoughtbot expandablerecyclerview's ExpandableGroup (no registry serves the
// library): a titled group of child items.
package com.thoughtbot.expandablerecyclerview.models

import android.os.Parcelable

open class ExpandableGroup<T : Parcelable>(val title: String?, val items: List<T>?)
