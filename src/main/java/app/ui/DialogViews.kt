/*
 * Builds the app's themed views and dialogs. Color getters pick a light or dark value through
 * AppHelpers.lightThemeActive and the current accent, and they re-read both on every access.
 * Factory methods create layouts, cards, text, buttons, check boxes and labelled text fields.
 * Their rounded backgrounds come from createRoundedBackground, mostly wrapped in state lists so
 * that focused, pressed and selected controls look different. Dialogs come from a theme-matched
 * builder and must be shown before styleDialog can restyle their buttons, while attachSoftDismiss
 * and bindImeSubmit add behaviour to a text field inside such a dialog.
 */
package app.ui

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.valvitix.direct.R

import kotlin.jvm.internal.Ref
import kotlin.math.abs

object DialogViews {

/**
 * Like every color getter here, this is recomputed on each read. Views built after a theme switch
 * get the new value, while views already built keep the int they were given.
 */
@JvmStatic
val panelColor: Int
    get() = pickColor(0xFFF3F7FC, 0xFF0E141E)

@JvmStatic
val cardColor: Int
    get() {
        val accent = AppHelpers.currentAccent
        // The orange accent uses a fixed light/dark pair, and every other accent is blended into a
        // base color below.
        if (accent == AccentOption.ORANGE) {
            return pickColor(0xFFFFEEE1, 0xFF342C29)
        }
        if (!AppHelpers.lightThemeActive) {
            val color = accent.darkAccent.toInt()
            val base = 0xFF192330.toInt()
            // Each channel comes from AppHelpers.blendChannel on the accent and the base at shifts
            // 16, 8 and 0 (the red, green and blue bytes of an ARGB int). The weight is 0.14 here
            // and 0.10 in the light branch, and the result is packed under alpha 0xFF, so the
            // color is always opaque.
            return (((0xFF shl 24) or 
                (AppHelpers.blendChannel(color, base, 16, 0.14f) shl 16) or
                (AppHelpers.blendChannel(color, base, 8, 0.14f) shl 8) or
                AppHelpers.blendChannel(color, base, 0, 0.14f)).toLong()).toInt()
        }
        val color = accent.lightAccent.toInt()
        val base = 0xFFFFFFFF.toInt()
        return (((0xFF shl 24) or 
            (AppHelpers.blendChannel(color, base, 16, 0.10f) shl 16) or
            (AppHelpers.blendChannel(color, base, 8, 0.10f) shl 8) or
            AppHelpers.blendChannel(color, base, 0, 0.10f)).toLong()).toInt()
    }

@JvmStatic
val outlineColor: Int
    get() = pickColor(
        AppHelpers.currentAccent.lightAccent,
        AppHelpers.currentAccent.darkAccent
    )

@JvmStatic
val textColor: Int
    get() = pickColor(0xFF152638, 0xFFF3F5FA)

@JvmStatic
val hintColor: Int
    get() = pickColor(0xFF435B74, 0xFFB9C4D5)

/**
 * Text drawn on an accent fill (outlineColor): white against the light theme's darker accent and
 * a near-black brown against the dark theme's lighter one, the pair the quick-start Next button
 * uses on the same fill.
 */
@JvmStatic
fun onAccentColor(): Int {
    return pickColor(0xFFFFFFFF, 0xFF251407)
}


@JvmStatic
fun pickColor(light: Long, dark: Long): Int {
    return (if (AppHelpers.lightThemeActive) light else dark).toInt()
}

@JvmStatic
fun dpToPx(context: Context, dp: Int): Int {
    return (dp * context.resources.displayMetrics.density).toInt()
}

@JvmStatic
fun createDialogBuilder(context: Context): AlertDialog.Builder {
    val resId = if (AppHelpers.lightThemeActive) R.style.GrnDialogThemeLight else R.style.GrnDialogTheme
    return AlertDialog.Builder(ContextThemeWrapper(context, resId))
}

@JvmStatic
fun isTelevision(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

@JvmStatic
fun createButtonBackground(context: Context): StateListDrawable {
    val stateList = StateListDrawable()
    stateList.addState(
        intArrayOf(android.R.attr.state_focused),
        createRoundedBackground(context, 4)
    )
    stateList.addState(
        intArrayOf(android.R.attr.state_pressed),
        createRoundedBackground(context, 4)
    )
    stateList.addState(
        intArrayOf(android.R.attr.state_selected),
        createRoundedBackground(context, 2)
    )
    stateList.addState(
        intArrayOf(),
        createRoundedBackground(context, 6)
    )
    return stateList
}

/**
 * For icon-only buttons: the focused look when focused or pressed, and no background otherwise,
 * so the icon sits directly on what is behind it.
 */
@JvmStatic
fun iconBackground(context: Context): StateListDrawable {
    // Same order rule as createButtonBackground: the empty set is the fallback and stays last.
    val stateList = StateListDrawable()
    stateList.addState(intArrayOf(android.R.attr.state_focused), createRoundedBackground(context, 4))
    stateList.addState(intArrayOf(android.R.attr.state_pressed), createRoundedBackground(context, 4))
    stateList.addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    return stateList
}

@JvmStatic
fun styleButton(button: Button, isFocusBg: Boolean) {
    val hc = hintColor
    // Disabled text color: the hint color at alpha 150 for focus-background buttons, and the
    // opaque hint color otherwise.
    val focusedAlpha = if (isFocusBg) Color.argb(150, Color.red(hc), Color.green(hintColor), Color.blue(hintColor)) else hc
    
    val bg = if (isFocusBg) {
        val statBg = StateListDrawable()
        statBg.addState(intArrayOf(android.R.attr.state_focused), createRoundedBackground(button.context, 4))
        statBg.addState(intArrayOf(android.R.attr.state_pressed), createRoundedBackground(button.context, 4))
        statBg.addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
        statBg
    } else {
        createButtonBackground(button.context)
    }
    button.background = bg

    // The disabled entry comes first, so a disabled button that is also focused still shows the
    // disabled color.
    val states = arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf()
    )
    val colors = intArrayOf(
        focusedAlpha,
        textColor,
        textColor,
        if (isFocusBg) hintColor else textColor
    )
    val colorStateList = ColorStateList(states, colors)
    button.setTextColor(colorStateList)
}

@JvmStatic
fun styleDialog(dialog: AlertDialog, glassy: Boolean) {
    if (glassy) {
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    // Must come before getButton, because the dialog creates its buttons while it is being shown.
    dialog.show()

    for (i in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
        // A button the dialog was not given comes back null and is skipped.
        val btn = dialog.getButton(i)
        if (btn != null) {
            btn.isAllCaps = false
            btn.minHeight = dpToPx(btn.context, 48)
            // Labels wrap onto as many lines as they need instead of being cut with an ellipsis,
            // and the minimum height is 48 dp.
            btn.isSingleLine = false
            btn.maxLines = Int.MAX_VALUE
            btn.ellipsize = null
            
            val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
            val colors = intArrayOf(hintColor, textColor)
            val csl = ColorStateList(states, colors)
            btn.setTextColor(csl)
            
            btn.background = createButtonBackground(btn.context)
        }
    }
}

@JvmStatic
fun createAndShow(builder: AlertDialog.Builder): AlertDialog {
    val dialog = builder.create()
    styleDialog(dialog, true)
    return dialog
}

@JvmStatic
fun createRootLayout(context: Context): LinearLayout {
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    layout.setBackgroundColor(panelColor)
    // Base padding is 32 dp on television and 16 dp elsewhere.
    val padding = dpToPx(context, if (isTelevision(context)) 32 else 16)
    layout.setPadding(padding, padding, padding, padding)
    // Keep the content clear of the system bars on top of the base padding
    ViewCompat.setOnApplyWindowInsetsListener(layout) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // For example, 16 dp at density 2 is 32 px; with a 63 px status bar, the top padding
        // becomes 95 px. Each inset dispatch recomputes from the base padding, so padding does not
        // accumulate.
        view.setPadding(padding + bars.left, padding + bars.top, padding + bars.right, padding + bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    return layout
}

@JvmStatic
fun createContentLayout(context: Context): LinearLayout {
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    layout.setPadding(dpToPx(context, 20), dpToPx(context, 12), dpToPx(context, 20), dpToPx(context, 12))
    return layout
}

@JvmStatic
fun wrapInScrollView(context: Context, layout: LinearLayout): ScrollView {
    val scrollView = ScrollView(context)
    // Only the scroll view is made unfocusable, so D-pad focus lands on its children rather than
    // on the container.
    scrollView.isFocusable = false
    scrollView.addView(layout)
    return scrollView
}

@JvmStatic
fun createCard(context: Context): LinearLayout {
    val card = LinearLayout(context)
    card.orientation = LinearLayout.VERTICAL
    // Uses the plain look (6): neither focused nor selected, with a thin border.
    card.background = createRoundedBackground(context, 6)
    val padding = dpToPx(context, 16)
    card.setPadding(padding, padding, padding, padding)
    return card
}

// Bit 2 clear marks the focused look, bit 4 clear the selected look
@JvmStatic
fun createRoundedBackground(context: Context, focusPenaltySteps: Int): GradientDrawable {
    // Worked values: 4 AND 2 = 0 gives focused; 2 AND 4 = 0 gives selected; 6 has both bits set,
    // which gives the plain fill. When focused, the selected bit does not change the fill.
    val isFocused = (focusPenaltySteps and 2) == 0
    val isSelected = (focusPenaltySteps and 4) == 0
    
    val bg = GradientDrawable()
    bg.setColor(
        if (isFocused) pickColor(0xFFDFEBFA, 0xFF304055)
        else if (isSelected) cardColor
        else pickColor(0xFFFFFFFF, 0xFF192330)
    )
    bg.cornerRadius = dpToPx(context, 16).toFloat()
    
    // The stroke is 3 dp for the focused look and 1 dp for the others, and both focused and
    // selected use the accent outline.
    val penalty = if (isFocused) 3 else 1
    val penaltyPx = dpToPx(context, penalty)
    val strokeColor = if (isFocused) outlineColor
                      else if (isSelected) outlineColor
                      else pickColor(0xFFA6B8CD, 0xFF354458)
    
    bg.setStroke(penaltyPx, strokeColor)
    return bg
}

@JvmStatic
fun createTextView(context: Context, text: CharSequence, size: Float, color: Int): TextView {
    val tv = TextView(context)
    tv.text = text
    // setTextSize(float) takes scaled pixels (sp), so sizes follow the user's font scale.
    tv.textSize = size
    tv.setTextColor(color)
    tv.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val lineSpacing = dpToPx(context, 2).toFloat()
    // Adds 2 dp of extra space between lines, keeping the multiplier at 1.0.
    tv.setLineSpacing(lineSpacing, 1.0f)
    return tv
}

@JvmStatic
fun makeHeading(view: TextView) {
    // Keeps the current typeface family and makes it bold. The accessibility flag lets screen
    // readers jump between headings.
    view.setTypeface(view.typeface, Typeface.BOLD)
    ViewCompat.setAccessibilityHeading(view, true)
}

@JvmStatic
fun createBodyText(context: Context, text: String, size: Float = 16f, maxLines: Int = Int.MAX_VALUE): TextView {
    // By default the text has no line limit.
    return createTextView(context, text, size, textColor).also { it.maxLines = maxLines }
}

@JvmStatic
fun createButton(context: Context, textRes: Int, onClick: () -> Any?): Button {
    val button = Button(context)
    button.setText(textRes)
    button.isAllCaps = false
    button.textSize = 14f
    val colorStateList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(hintColor, textColor)
    )
    button.setTextColor(colorStateList)
    button.background = createButtonBackground(context)
    button.minHeight = dpToPx(context, 48)
    button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    button.isSingleLine = false
    button.maxLines = Int.MAX_VALUE
    button.ellipsize = null
    // Every call generates a fresh, unique view id.
    button.id = View.generateViewId()
    
    val horizontalPadding = dpToPx(context, 16)
    button.minimumWidth = dpToPx(context, 64)
    button.setPadding(horizontalPadding, dpToPx(context, 10), horizontalPadding, dpToPx(context, 10))
    // Whatever onClick returns is ignored.
    button.setOnClickListener { onClick() }
    return button
}

@JvmStatic
fun createCheckBox(context: Context, textRes: Int): CheckBox {
    val checkBox = CheckBox(context)
    checkBox.setText(textRes)
    val colorStateList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(hintColor, textColor)
    )
    checkBox.setTextColor(colorStateList)
    checkBox.minHeight = dpToPx(context, 48)
    checkBox.id = View.generateViewId()
    return checkBox
}

@JvmStatic
fun addWeighted(parent: LinearLayout, child: View, weight: Float) {
    // A positive weight uses width 0 so the row's free space is split by weight alone, while
    // weight 0 wraps the content.
    val params = LinearLayout.LayoutParams(
        if (weight > 0.0f) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        weight
    )
    val margin = dpToPx(parent.context, 8)
    // setMargins takes left, top, right, bottom, so each child gets only an 8 dp right-hand gap.
    params.setMargins(0, 0, margin, 0)
    parent.addView(child, params)
}

/**
 * Inside a LinearLayout row, equal=true gives the child an equal share of the width (0 px with
 * weight 1) and equal=false the full width with no weight, for rows that switch between side by
 * side and stacked. Margins already on the child are kept.
 */
@JvmStatic
fun setFillEqual(child: View, equal: Boolean) {
    // Params that are not LinearLayout params are not reused; a fresh set is made instead, and any
    // margins they carried are dropped.
    val params = child.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    params.width = if (equal) 0 else LinearLayout.LayoutParams.MATCH_PARENT
    params.weight = if (equal) 1.0f else 0.0f
    // Setting layoutParams requests a new layout.
    child.layoutParams = params
}

@JvmStatic
fun addBottomSpaced(parent: LinearLayout, child: View) {
    val params = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    val margin = dpToPx(parent.context, 12)
    // The child spans the parent's width with 12 dp below it.
    params.bottomMargin = margin
    parent.addView(child, params)
}

@JvmStatic
fun addEditText(parent: LinearLayout, hintRes: Int, initialValue: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT): EditText {
    val editText = EditText(parent.context)
    val label = createTextView(parent.context, parent.context.getString(hintRes), 14f, hintColor)
    label.id = View.generateViewId()
    
    editText.hint = parent.context.getString(hintRes)
    editText.isSingleLine = true
    editText.inputType = inputType
    // With saving off, the field does not restore its own text after a configuration change, so
    // initialValue is what it shows.
    editText.isSaveEnabled = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The autofill flag exists from API 26, so older devices skip it.
        editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }
    editText.setTextColor(textColor)
    editText.setHintTextColor(hintColor)
    editText.textSize = 16f
    editText.minHeight = dpToPx(parent.context, 48)
    editText.background = createButtonBackground(parent.context)
    
    val paddingH = dpToPx(parent.context, 16)
    val paddingV = dpToPx(parent.context, 12)
    editText.setPadding(paddingH, paddingV, paddingH, paddingV)
    editText.id = View.generateViewId()
    editText.setText(initialValue)
    // labelFor needs the field's id, so it is set only after the id is generated. Screen readers
    // then announce the label with the field.
    label.labelFor = editText.id
    
    // The label is added before the field, so it sits above it, and only the field gets the bottom
    // spacing.
    parent.addView(label)
    addBottomSpaced(parent, editText)
    return editText
}

// After a tap, clears the field's focus once the dialog window loses focus
@JvmStatic
fun attachSoftDismiss(editText: EditText, dialog: AlertDialog) {
    // On television there is no touch, so nothing is attached.
    if (isTelevision(editText.context)) return
    // Movement up to touchSlop pixels still counts as a tap. With a slop of 24, a 5 px drift is a
    // tap, but a 40 px drag is not.
    val touchSlop = ViewConfiguration.get(editText.context).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    var active = false
    // These one-slot arrays are mutable holders shared by the local function, the touch listener,
    // the posted runnable and the focus listener.
    val focusSessionId = longArrayOf(0)
    val delayedLoss = arrayOfNulls<Runnable>(1)
    val treeObserver = arrayOfNulls<ViewTreeObserver>(1)
    val focusListener = arrayOfNulls<ViewTreeObserver.OnWindowFocusChangeListener>(1)

    // Bumping the session invalidates any runnable or listener created earlier. Then the pending
    // runnable is cancelled and the window focus listener is removed.
    fun releaseFocusTracking() {
        focusSessionId[0]++
        delayedLoss[0]?.let { editText.removeCallbacks(it) }
        delayedLoss[0] = null
        val r1 = focusListener[0]
        val w = treeObserver[0]
        if (r1 != null && w != null && w.isAlive) {
            w.removeOnWindowFocusChangeListener(r1)
        }
        treeObserver[0] = null
        focusListener[0] = null
    }

    editText.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        // A detached field cannot receive focus events, so everything is torn down here.
        override fun onViewDetachedFromWindow(v: View) {
            active = false
            releaseFocusTracking()
        }
    })

    // Every branch returns false, so the EditText still handles the touch itself, placing the
    // cursor and requesting focus.
    editText.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                active = true
                // A new press starts a new session and cancels a check still pending from the last
                // tap.
                focusSessionId[0]++
                delayedLoss[0]?.let { editText.removeCallbacks(it) }
                delayedLoss[0] = null
                false
            }
            MotionEvent.ACTION_MOVE -> {
                if (active && (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)) {
                    active = false
                }
                false
            }
            MotionEvent.ACTION_UP -> {
                if (active) {
                    active = false
                    // The runnable and the listener compare this snapshot with the current
                    // session, so a later press, a cancel or a detach turns them into no-ops.
                    val mySessionId = focusSessionId[0]
                    val runnable = Runnable {
                        delayedLoss[0] = null
                        // After 250 ms the field must still be attached, still focused and in the
                        // same session, or nothing is installed.
                        if (mySessionId != focusSessionId[0] || !editText.isAttachedToWindow || !editText.hasFocus()) {
                            return@Runnable
                        }
                        // The listener goes on the dialog window's decor view, so it reports that
                        // window's focus.
                        val observer = dialog.window?.decorView?.viewTreeObserver ?: return@Runnable
                        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
                            if (mySessionId == focusSessionId[0] && editText.isAttachedToWindow && !hasFocus && editText.hasFocus()) {
                                editText.clearFocus()
                                releaseFocusTracking()
                            }
                        }
                        // Any listener from an earlier tap is removed first, so at most one is
                        // registered at a time.
                        val oldListener = focusListener[0]
                        val oldObserver = treeObserver[0]
                        if (oldListener != null && oldObserver != null && oldObserver.isAlive) {
                            oldObserver.removeOnWindowFocusChangeListener(oldListener)
                        }
                        treeObserver[0] = observer
                        focusListener[0] = listener
                        observer.addOnWindowFocusChangeListener(listener)
                    }
                    delayedLoss[0] = runnable
                    editText.postDelayed(runnable, 250)
                }
                false
            }
            MotionEvent.ACTION_CANCEL -> {
                active = false
                // A cancelled gesture is treated like a new session and drops any pending check.
                focusSessionId[0]++
                delayedLoss[0]?.let { editText.removeCallbacks(it) }
                delayedLoss[0] = null
                false
            }
            else -> false
        }
    }
}

/**
 * The cleanup of attachSoftDismiss for listeners that keep the tracking state in Ref holders:
 * delayedLoss holds the posted Runnable, focusListener the window focus listener and treeObserver
 * the ViewTreeObserver it was added to.
 */
@JvmStatic
fun <D, L, O> releaseFocusTracking(
    session: Ref.LongRef,
    delayedLoss: Ref.ObjectRef<D?>,
    focusListener: Ref.ObjectRef<L?>,
    treeObserver: Ref.ObjectRef<O?>,
    editText: EditText
) {
    // Bumping the session makes any runnable or focus listener created earlier see a mismatch and
    // do nothing.
    session.element++
    (delayedLoss.element as? Runnable)?.let { editText.removeCallbacks(it) }
    // The slot is cleared even when it held something other than a Runnable.
    delayedLoss.element = null
    // Slots holding other types are not removed from anything; they are only set to null below.
    val listener = focusListener.element as? ViewTreeObserver.OnWindowFocusChangeListener
    val observer = treeObserver.element as? ViewTreeObserver
    // Removing from an observer that is no longer alive throws, so only a live one is touched.
    if (listener != null && observer != null && observer.isAlive) {
        observer.removeOnWindowFocusChangeListener(listener)
    }
    treeObserver.element = null
    focusListener.element = null
}

/**
 * The keyboard's Done action, or Enter from a hardware keyboard or remote, presses the dialog's
 * positive button, so whatever listener that button has when it is pressed does the submit.
 */
@JvmStatic
fun bindImeSubmit(editText: EditText, dialog: AlertDialog) {
    // Sets the keyboard's action key to Done.
    editText.imeOptions = EditorInfo.IME_ACTION_DONE
    // Only a key-down Enter counts, so the up event of the same press does not click a second
    // time. A handled event returns true, which consumes it.
    editText.setOnEditorActionListener { _, actionId, event ->
        val enterDown = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
            event.action == KeyEvent.ACTION_DOWN
        if (actionId == EditorInfo.IME_ACTION_DONE || enterDown) {
            // The button only exists once the dialog is shown, and a disabled one is left alone.
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            if (button != null && button.isEnabled) {
                button.performClick()
            }
            true
        } else {
            false
        }
    }
}

/**
 * A device's name for lists, or its identifier when the name is missing or blank.
 */
@JvmStatic
fun primaryLabel(name: String?, identifier: String?, context: Context): String {
    // For example, a blank name "  " with identifier "A1" gives "A1". If both are null, the result
    // is an empty string.
    return if (!name.isNullOrBlank()) name else identifier.orEmpty()
}

@JvmStatic
fun formatResumeTime(context: Context, ms: Long): String {
    // Zero or negative values show as 0:00, and sub-second remainders are dropped.
    val totalSec = if (ms > 0L) ms / 1000L else 0L
    val minutes = totalSec / 60L
    val seconds = totalSec % 60L
    val sb = StringBuilder("")
    // Seconds are zero-padded and minutes are not capped at an hour: 125000 ms gives 2:05, and
    // 3725000 ms gives 62:05. The result fills the resume_at string resource.
    sb.append("$minutes:${seconds.toString().padStart(2, '0')}")
    return context.getString(R.string.resume_at, sb.toString())
}
}
