// Stand-in for the form validation library passport (com.thedeadpixelsociety.passport), which no
// registry serves: only the members that the app's Vus call, written from those calls.
package com.thedeadpixelsociety.passport

import android.app.Activity
import android.util.Patterns
import android.view.View

/** A check on a field's text: the message to show when it fails, or null when it passes. */
class Rule(val check: (String) -> String?)

object Rules {
    val required = Rule { if (it.isBlank()) "Required" else null }
    val emailRequired = Rule {
        when {
            it.isBlank() -> "Required"
            !Patterns.EMAIL_ADDRESS.matcher(it.trim()).matches() -> "Enter a valid email address"
            else -> null
        }
    }
}

/** Reads a view's value and shows (or, with null, clears) its error. */
abstract class Validator<V : View> {
    abstract fun getValue(view: V): String
    abstract fun setError(view: V, message: String?)
}

/** The rules of one view. */
class RuleSet<V : View>(private val view: V, private val validator: Validator<V>) {
    private val rules = mutableListOf<Rule>()

    fun rule(r: Rule) {
        rules.add(r)
    }

    /** Shows the first failing rule's message, or clears the error; true when every rule passes. */
    internal fun validate(): Boolean {
        val value = validator.getValue(view)
        val message = rules.asSequence().mapNotNull { it.check(value) }.firstOrNull()
        validator.setError(view, message)
        return message == null
    }
}

class Passport {
    private val ruleSets = mutableListOf<RuleSet<*>>()

    fun <V : View> with(view: V, validator: Validator<V>, init: RuleSet<V>.() -> Unit) {
        ruleSets.add(RuleSet(view, validator).apply(init))
    }

    /** Checks every view, so each one shows its own error; true when all pass. */
    fun validate(activity: Activity): Boolean = ruleSets.map { it.validate() }.all { it }
}

fun passport(init: Passport.() -> Unit): Passport = Passport().apply(init)
