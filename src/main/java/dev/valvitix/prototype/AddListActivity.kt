/*
 * Builds a form for adding a playlist source or, when an edit_source_id extra is present, editing
 * one, with an m3u mode and an xtream mode shown through one form each. Every field is seeded from
 * PlaylistViewModel and writes each change back to it through a text watcher, so input survives
 * recreation of the activity. selectMode is the one place that switches forms, tab states, the
 * lock views and the D-pad focus chain. One-time setup (lock check, source load) runs only while
 * viewModel.initialized is false. Save, unlock and the edit-only buttons hand off to
 * AddListActionLambda and ListMenuAction, and finish() adds a redirect for the demo flow.
 */
package dev.valvitix.prototype

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.ui.AddListActionLambda
import app.ui.CallbackTextWatcher
import app.ui.DialogViews
import app.ui.LoadingSpinnerView
import app.ui.ListMenuAction
import app.ui.AddListWatcher
import app.ui.NavTarget
import app.ui.PlaylistViewModel
import app.ui.SaveState
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import com.valvitix.direct.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AddListActivity : ThemedBaseActivity() {
    /**
     * viewModels() returns the same PlaylistViewModel after a configuration change, which is why
     * the fields are seeded from it and why the initialized flag guards setup.
     */
    val viewModel: PlaylistViewModel by viewModels()


    lateinit var name: EditText
    lateinit var address: EditText
    lateinit var host: EditText
    lateinit var user: EditText
    lateinit var password: EditText
    lateinit var m3uForm: LinearLayout
    lateinit var xtreamForm: LinearLayout
    lateinit var hostColumn: LinearLayout
    lateinit var m3uTab: Button
    lateinit var xtreamTab: Button
    lateinit var feedback: TextView
    lateinit var save: Button
    lateinit var cancel: Button
    lateinit var revealAddress: CheckBox
    lateinit var revealPassword: CheckBox
    lateinit var lockNote: TextView
    lateinit var unlock: Button
    /**
     * Set on the first demo-mode finish so the redirect activity is started only once, even if
     * finish() runs again.
     */
    var demoFinished = false



    override fun finish() {
        // Only the demo flow redirects; every other caller falls straight through to
        // super.finish().
        if(intent.getBooleanExtra("adding_from_demo",false)&&!demoFinished) {
            demoFinished=true
            // A uiState code of "success" counts as a source having been added.
            val addedSource = (viewModel.uiStateReader.value.code=="success")
            if(addedSource) {
                (application as GrnApplication)
                    .getSharedPreferences("runtime_profile", MODE_PRIVATE)
                    .edit().remove("adding_from_demo").apply()
            }
            // The destination is Home after a successful add, otherwise the demo transition
            // screen; both get demo_enter=true.
            val destination = if(addedSource) HomeActivity::class.java else DemonstrationTransitionActivity::class.java
            val intent = Intent(this,destination)
                .putExtra("demo_enter",true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        // Runs in every case, so the activity always closes, with or without the redirect.
        super.finish()
    }
    /**
     * Shows one form and rebuilds the directional focus chain for that mode. A tab press is ignored
     * while a save is running.
     */
    fun selectMode(mode:String,resetFocus:Boolean) {
        // resetFocus is true only for tab presses; the restore call from onCreate passes false, so
        // it still applies the mode during a save and leaves the keyboard alone.
        if(resetFocus&&viewModel.uiStateReader.value.saving) return
        if(resetFocus) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(currentFocus?.windowToken,0)
        }
        // Stored in the view model so a recreated activity reopens the same form.
        viewModel.playlistType=mode
        m3uForm.visibility=if(mode=="m3u") View.VISIBLE else View.GONE
        xtreamForm.visibility=if(mode=="xtream") View.VISIBLE else View.GONE
        // The host field lives in the login row next to the name field, so it is toggled
        // separately from the xtream form.
        hostColumn.visibility=if(mode=="xtream") View.VISIBLE else View.GONE
        m3uTab.isSelected=mode=="m3u"
        xtreamTab.isSelected=mode=="xtream"
        val focusedTab=if(mode=="m3u") m3uTab else xtreamTab
        name.nextFocusUpId = focusedTab.id
        m3uTab.nextFocusDownId=name.id
        xtreamTab.nextFocusDownId=name.id
        // Down from the name field goes to the first field of the visible form: address for m3u,
        // host for xtream.
        name.nextFocusDownId=if(mode=="m3u") address.id else host.id
        // Lets selectMode run before the lock views are created.
        if(!::lockNote.isInitialized) return
        val locked=viewModel.locked
        lockNote.visibility=if(locked) View.VISIBLE else View.GONE
        unlock.visibility=lockNote.visibility
        if(locked) {
            // A locked source shows only the name field, the lock note and the unlock button.
            listOf(m3uTab,xtreamTab,m3uForm,xtreamForm,hostColumn).forEach {
                it.visibility=View.GONE
            }
        } else if(viewModel.playlistType in listOf("m3u","xtream")) {
            m3uTab.visibility=View.VISIBLE
            xtreamTab.visibility=View.VISIBLE
        }
        if(locked) name.nextFocusDownId=unlock.id
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // ADJUST_RESIZE shrinks the window for the keyboard so the ScrollView can bring the fields
        // into view, and ALWAYS_HIDDEN keeps the keyboard closed on entry.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val root = DialogViews.createRootLayout(this).apply { background = null }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val editSourceId = intent.getStringExtra("edit_source_id")
        val editingSource = editSourceId != null
        DialogViews.addBottomSpaced(content,DialogViews.createBodyText(this, getString(if(editingSource) R.string.list_manage_direct else R.string.home_add_list),26f).also(DialogViews::makeHeading))
        // The intro has three cases in priority order: editing, adding from the demo, then a plain
        // add.
        DialogViews.addBottomSpaced(content,DialogViews.createTextView(this,getString(if(editingSource) R.string.edit_list_intro else if(intent.getBooleanExtra("adding_from_demo",false)) R.string.demo_add_own_intro else R.string.add_list_intro),14f,DialogViews.hintColor))
        val tabRow = LinearLayout(this)
        m3uTab = DialogViews.createButton(this, R.string.add_list_m3u_tab) { selectMode("m3u",true) }
        xtreamTab = DialogViews.createButton(this, R.string.add_list_xtream_tab) { selectMode("xtream",true) }
        m3uTab.nextFocusRightId=xtreamTab.id
        xtreamTab.nextFocusLeftId=m3uTab.id
        tabRow.addView(m3uTab,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f).apply { marginEnd=DialogViews.dpToPx(
            this@AddListActivity,8) })
        tabRow.addView(xtreamTab,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f))
        DialogViews.addBottomSpaced(content, tabRow)

        val detailsCard = DialogViews.createCard(this)
        val loginRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val namePanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        hostColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The tag holds the label's string resource id, and the initial text comes from the view
        // model.
        name = DialogViews.addEditText(namePanel,if(editingSource) R.string.edit_list_name else R.string.add_list_name,viewModel.listName).apply { tag=R.string.add_list_name }
        name.hint=getString(R.string.add_list_name_example)
        // Each change is copied into the view model at once, so no separate read of the fields is
        // needed.
        name.addTextChangedListener(CallbackTextWatcher(0) { it: String -> viewModel.listName = it })
        host = DialogViews.addEditText(hostColumn,R.string.add_list_host,viewModel.xtreamAddress,InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply { tag=R.string.xtream_server }
        host.hint="https://…"
        host.addTextChangedListener(CallbackTextWatcher(0) { it: String -> viewModel.xtreamAddress = it })
        loginRow.addView(namePanel)
        loginRow.addView(hostColumn)
        // Lays the name and host fields side by side when the row is wider than tall
        var loginRowLaidOut = false
        // Example: a 900×200 px row is wider than tall, so it turns horizontal and both panels
        // fill equally; at 400×600 it goes back to vertical. The first layout always counts as
        // changed, because the old bounds start at zero.
        loginRow.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val orientation=if(right-left>bottom-top) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            if(loginRowLaidOut||oldRight-oldLeft!=right-left||oldBottom-oldTop!=bottom-top) {
                loginRowLaidOut=true
                if(loginRow.orientation!=orientation) {
                    loginRow.orientation=orientation
                    DialogViews.setFillEqual(namePanel,orientation==LinearLayout.HORIZONTAL)
                    DialogViews.setFillEqual(hostColumn,orientation==LinearLayout.HORIZONTAL)
                    // Only the switch back to vertical asks for another layout pass.
                    if(orientation==LinearLayout.VERTICAL) loginRow.requestLayout()
                }
            }
        }
        detailsCard.addView(loginRow)

        val m3uPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { m3uForm=it }
        address = DialogViews.addEditText(m3uPanel,R.string.add_list_m3u_address,viewModel.m3uUrl,InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply { tag=R.string.add_list_m3u_address }
        address.hint="https://…"
        // The address starts masked, and the checkbox below toggles this.
        address.transformationMethod = PasswordTransformationMethod.getInstance()
        address.addTextChangedListener(CallbackTextWatcher(0) { it: String -> viewModel.m3uUrl = it })
        revealAddress=DialogViews.createCheckBox(this,R.string.show_url).apply {
            // A null transformation shows the plain text.
            setOnCheckedChangeListener { _, checked -> address.transformationMethod=if(checked) null else PasswordTransformationMethod.getInstance() }
        }
        m3uPanel.addView(revealAddress)
        detailsCard.addView(m3uPanel)

        val xtreamPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { xtreamForm=it }
        val credentialRow=LinearLayout(this).apply { orientation=LinearLayout.VERTICAL }
        val loginPanel=LinearLayout(this).apply { orientation=LinearLayout.VERTICAL }
        val passwordPanel=LinearLayout(this).apply { orientation=LinearLayout.VERTICAL }
        user = DialogViews.addEditText(loginPanel, R.string.xtream_username,viewModel.xtreamUsername)
        password = DialogViews.addEditText(passwordPanel, R.string.xtream_password,viewModel.xtreamPassword,InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        user.tag=R.string.xtream_username
        password.tag=R.string.xtream_password
        // The username and password fields get no hint text.
        user.hint=null
        password.hint=null
        user.addTextChangedListener(CallbackTextWatcher(0) { it: String -> viewModel.xtreamUsername = it })
        password.addTextChangedListener(CallbackTextWatcher(0) { it: String -> viewModel.xtreamPassword = it })
        credentialRow.addView(loginPanel);credentialRow.addView(passwordPanel)
        // Lays the user and password fields side by side when the row is wider than tall
        var credentialRowLaidOut = false
        // Uses the same width-versus-height rule as the login row, applied to the user and
        // password panels.
        credentialRow.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val orientation=if(right-left>bottom-top) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            if(credentialRowLaidOut||oldRight-oldLeft!=right-left||oldBottom-oldTop!=bottom-top) {
                credentialRowLaidOut=true
                if(credentialRow.orientation!=orientation) {
                    credentialRow.orientation=orientation
                    DialogViews.setFillEqual(loginPanel,orientation==LinearLayout.HORIZONTAL)
                    DialogViews.setFillEqual(passwordPanel,orientation==LinearLayout.HORIZONTAL)
                    if(orientation==LinearLayout.VERTICAL) credentialRow.requestLayout()
                }
            }
        }
        xtreamPanel.addView(credentialRow)
        revealPassword=DialogViews.createCheckBox(this,R.string.show_password).apply {
            setOnCheckedChangeListener { _, checked -> password.transformationMethod=if(checked) null else PasswordTransformationMethod.getInstance() }
        }
        xtreamPanel.addView(revealPassword)
        detailsCard.addView(xtreamPanel)
        // Starts hidden; selectMode shows it when viewModel.locked is set.
        lockNote=DialogViews.createTextView(this,getString(R.string.list_connection_locked),14f,DialogViews.hintColor).apply { visibility=View.GONE }
        // The list's PIN opens the connection details (ListMenuAction 0, then AddListActionLambda 1).
        unlock=DialogViews.createButton(this,R.string.list_connection_unlock) { ListMenuAction(this@AddListActivity,editSourceId,0)() }.apply { DialogViews.styleButton(this,true); visibility=View.GONE }
        detailsCard.addView(lockNote)
        detailsCard.addView(unlock)
        DialogViews.addBottomSpaced(content,detailsCard)
        // Only the edit screen gets the style and PIN buttons, both tied to editSourceId.
        if(editingSource) DialogViews.addBottomSpaced(content,DialogViews.createButton(this,R.string.list_style_button) { ListMenuAction(this@AddListActivity,editSourceId,1)() }.apply { DialogViews.styleButton(this,true) })
        if(editingSource) DialogViews.addBottomSpaced(content,DialogViews.createButton(this,R.string.list_pin_button) { ListMenuAction(this@AddListActivity,editSourceId,2)() }.apply { DialogViews.styleButton(this,true) })
        // A polite live region lets screen readers announce changes to this text without
        // interrupting.
        feedback = DialogViews.createTextView(this, getString(R.string.add_list_save_help),14f,DialogViews.hintColor).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // Starts hidden and is handed to AddListWatcher at the end of onCreate.
        val loadingFeedback=LoadingSpinnerView(this,40,false).apply { visibility=View.GONE }
        DialogViews.addBottomSpaced(content,loadingFeedback)
        DialogViews.addBottomSpaced(content, feedback)
        val bottomRow = LinearLayout(this)
        // Goes through the overridden finish(), so the demo redirect applies to cancel as well.
        cancel = DialogViews.createButton(this, R.string.cancel) { finish() }
        DialogViews.styleButton(cancel, true)
        save = DialogViews.createButton(this, R.string.add_list_save) { AddListActionLambda(this@AddListActivity,3)() }
        bottomRow.addView(cancel,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f).apply { marginEnd=DialogViews.dpToPx(this@AddListActivity,8) })
        bottomRow.addView(save,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f))
        DialogViews.addBottomSpaced(content, bottomRow)
        val contentContainer=FrameLayout(this).apply { addView(content,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP or Gravity.CENTER_HORIZONTAL)) }
        // Moves focus off the bottom buttons when the layout turns wider than tall
        var wasLandscape = false
        // Acts only when the aspect flips. When the screen turns landscape while Cancel has focus,
        // focus moves to the name field.
        contentContainer.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val landscape = right-left>bottom-top
            if(landscape!=wasLandscape) {
                wasLandscape=landscape
                if(landscape&&cancel.hasFocus()) name.requestFocus()
                content.requestLayout()
            }
        }
        root.addView(contentContainer)
        // The ScrollView takes no focus itself, so D-pad focus lands on the form controls.
        val scrollView = ScrollView(this).apply { isFocusable = false; isFillViewport = true; background=StyleBackgroundDrawable(
            this@AddListActivity,
            NavTarget.SECTIONS) }
        scrollView.addView(root)
        setContentView(scrollView)
        // The loaded source fills the screen that shows when the load ends: the first one, or the
        // one turned while the source loaded.
        val fillWhenLoaded = editSourceId!=null && (!viewModel.initialized || viewModel.uiStateReader.value.loading)
        // Only the first creation runs this block, so recreation neither restarts the load nor
        // re-checks the lock.
        if(!viewModel.initialized) {
            viewModel.initialized = true
            viewModel.editSourceId = editSourceId
            // An unreadable stored source counts as locked
            viewModel.locked = editSourceId?.let {
                runCatching { (application as GrnApplication).pinStore.isPinRequired(it, false) }.getOrDefault(true)
            }==true
            if(editSourceId!=null) {
                viewModel.uiState.value = SaveState()
                // viewModelScope outlives the activity, so the load survives a rotation while it
                // is in flight.
                viewModel.viewModelScope.launch { viewModel.loadSource(editSourceId) }
            }
        }
        // first suspends until a state has loading false. Since lifecycleScope cancels on destroy,
        // a rotation mid-load leaves the fill to the new activity, whose fillWhenLoaded is true.
        if(fillWhenLoaded) lifecycleScope.launch { viewModel.uiStateReader.first { !it.loading }; if(!viewModel.locked) AddListActionLambda(this@AddListActivity,1)() }
        // Passing false applies the stored mode without hiding the keyboard or checking for a
        // running save.
        selectMode(viewModel.playlistType,false)
        (if(viewModel.locked) unlock else if(viewModel.playlistType=="m3u") m3uTab else xtreamTab).requestFocus()
        // Back does nothing during a save; otherwise it goes through the overridden finish().
        onBackPressedDispatcher.addCallback(this) { if(!viewModel.uiStateReader.value.saving) finish() }
        lifecycleScope.launch {
            AddListWatcher(this@AddListActivity, loadingFeedback).observeWhileStarted()
        }
    }

    /**
     * Unchecking fires the checkbox listeners, which mask the address and password again before
     * the screen is left.
     */
    override fun onStop() { revealAddress.isChecked=false; revealPassword.isChecked=false; super.onStop() }
}
