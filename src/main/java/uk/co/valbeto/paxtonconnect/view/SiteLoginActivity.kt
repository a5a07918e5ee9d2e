/*
 * Shows a login form for either a new site of a chosen type or an existing Site passed in the
 * intent, where only the password can be changed. onCreate reads the intent extras, sets logos and
 * hints through selectSiteType, and builds a LoginPresenter whose state callback enables or
 * disables the inputs. For a new site, edits to the site, email and password fields re-run
 * validateInput. login() reads the fields, hashes or encrypts the password depending on
 * selectedSiteType, and passes everything to the presenter. That presenter result either closes
 * the screen or shows an error; selectedSiteType is shared by validation and login.
 */
package uk.co.valbeto.paxtonconnect.view

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.databinding.ActivityLoginBinding
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.LoginStateEnum
import uk.co.valbeto.paxtonconnect.interactor.SecureHashInteractor
import uk.co.valbeto.paxtonconnect.presenter.LoginPresenter
import uk.co.valbeto.paxtonconnect.router.AppRouter

class SiteLoginActivity : BaseActivity() {
	/**
	 * Used only as the key when unregistering the notification listener in onDestroy.
	 */
	private val tag = "SiteBaseView"

	private lateinit var viewBinding: ActivityLoginBinding

	/**
	 * Assigned in both branches of onCreate; the text watchers, login() and onDestroy all read it,
	 * so it must be assigned before any of them can run.
	 */
	private lateinit var loginPresenter: LoginPresenter
	/**
	 * Overwritten in onCreate: any intent value other than Valbeto10, including a missing extra,
	 * becomes Net2.
	 */
	private var selectedSiteType: SiteType = SiteType.Net2
	private var passwordShown: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		viewBinding = ActivityLoginBinding.inflate(LayoutInflater.from(this@SiteLoginActivity))
		setContentView(viewBinding.root)
		SharedViewObject.applyBackgroundImage(this, viewBinding.loginImageBackground)

		// Both the framework action bar and the support action bar get the up button; the safe
		// calls skip whichever one is null.
		actionBar?.setHomeButtonEnabled(true)
		actionBar?.setDisplayHomeAsUpEnabled(true)

		this.supportActionBar?.setHomeButtonEnabled(true)
		this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

		setupToolbar(
			viewBinding.loginToolbar,
			null, {
				// A site type without an existing site means the new-site flow, so the site picker
				// is reopened before this screen closes.
				if (intent.hasExtra(IntentKeyEnum.SiteType.key) && !intent.hasExtra(IntentKeyEnum.Site.key)) {
					AppRouter.openSitePickerView(this@SiteLoginActivity)
				}
				finish()
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left)
			}, null
		)

		// Example: extra absent or Net2 gives Net2; only an exact Valbeto10 match selects
		// Valbeto10.
		this.selectedSiteType = if (this.intent.getSerializableExtra(IntentKeyEnum.SiteType.key) == SiteType.Valbeto10) SiteType.Valbeto10 else SiteType.Net2
		// onCreate already runs on the UI thread, so this block executes immediately, before the
		// listeners below are attached.
		runOnUiThread {
			selectSiteType(this.selectedSiteType)
		}

		// setupLoginButton runs afterwards and replaces the login button's click listener with
		// login(), so only the background image keeps hideKeyboard on tap.
		addBaseTappedListeners()
		setupLoginButton()

		// Each tap flips between plain and masked text, swaps the icon, and moves the cursor back
		// to the end of the password.
		viewBinding.loginButtonShowPassword.setOnClickListener {
			passwordShown = !passwordShown
			if (passwordShown) {
				viewBinding.loginButtonShowPassword.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_show_password_on_icon))
				viewBinding.loginInputPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
				viewBinding.loginInputPassword.setSelection(viewBinding.loginInputPassword.text.length)
			} else {
				viewBinding.loginButtonShowPassword.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_show_password_off_icon))
				viewBinding.loginInputPassword.transformationMethod = PasswordTransformationMethod.getInstance()
				viewBinding.loginInputPassword.setSelection(viewBinding.loginInputPassword.text.length)
			}
		}

		// -1 means no code was passed; any other value shows the login error as soon as the screen
		// opens.
		val responseCode = this.intent.getIntExtra(IntentKeyEnum.ResponseCode.key, -1)
		if (responseCode != -1) {
			val bundle = Bundle()
			bundle.putInt(IntentKeyEnum.ResponseCode.key, responseCode)
			AppRouter.displayLoginError(this, bundle)
		}

		// The safe cast yields null when the extra is absent or not a Site, which selects the
		// new-site branch.
		val existingSite = this.intent.getSerializableExtra(IntentKeyEnum.Site.key) as? Site
		if (existingSite != null) {
			// This runs before the presenter exists; that is allowed only because its password
			// watcher fires on later typing, not during setup.
			this.setupExistingSite(existingSite)
			// The site, email and nickname fields stay disabled from setupExistingSite, so only
			// the password and the login button follow the state.
			this.loginPresenter = LoginPresenter(this) { loginState ->
				when (loginState) {
					LoginStateEnum.NotAvailable -> {
						viewBinding.loginButtonLogin.isEnabled = false
						viewBinding.loginInputPassword.isEnabled = true
					}
					LoginStateEnum.Ready -> {
						viewBinding.loginButtonLogin.isEnabled = true
						viewBinding.loginInputPassword.isEnabled = true
					}
					LoginStateEnum.LoggingIn -> {
						viewBinding.loginButtonLogin.isEnabled = false
						viewBinding.loginInputPassword.isEnabled = false
					}
					else -> { }
				}
			}
		} else {
			// NotAvailable disables only the button and leaves the inputs as they were, while
			// Ready and LoggingIn switch all four inputs together.
			this.loginPresenter = LoginPresenter(this) { loginState ->
				when (loginState) {
					LoginStateEnum.NotAvailable -> {
						viewBinding.loginButtonLogin.isEnabled = false
					}
					LoginStateEnum.Ready -> {
						viewBinding.loginButtonLogin.isEnabled = true
						viewBinding.loginInputSiteUrl.isEnabled = true
						viewBinding.loginInputEmail.isEnabled = true
						viewBinding.loginInputPassword.isEnabled = true
						viewBinding.loginInputNickname.isEnabled = true
					}
					LoginStateEnum.LoggingIn -> {
						viewBinding.loginButtonLogin.isEnabled = false
						viewBinding.loginInputSiteUrl.isEnabled = false
						viewBinding.loginInputEmail.isEnabled = false
						viewBinding.loginInputPassword.isEnabled = false
						viewBinding.loginInputNickname.isEnabled = false
					}
					else -> { }
				}
			}

			// Each watcher validates all three fields at once, not just the one that changed, so
			// the result always reflects the whole form.
			viewBinding.loginInputSiteUrl.addTextChangedListener(object: TextWatcher {
				override fun afterTextChanged(s: Editable?) {
					this@SiteLoginActivity.loginPresenter.validateInput(
						siteType = selectedSiteType,
						site = viewBinding.loginInputSiteUrl.text.toString(),
						email = viewBinding.loginInputEmail.text.toString(),
						passwordEmpty = viewBinding.loginInputPassword.text.isEmpty()
					)
				}
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
			})

			viewBinding.loginInputEmail.addTextChangedListener(object: TextWatcher {
				override fun afterTextChanged(s: Editable?) {
					this@SiteLoginActivity.loginPresenter.validateInput(
						siteType = selectedSiteType,
						site = viewBinding.loginInputSiteUrl.text.toString(),
						email = viewBinding.loginInputEmail.text.toString(),
						passwordEmpty = viewBinding.loginInputPassword.text.isEmpty()
					)
				}
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
			})

			viewBinding.loginInputPassword.addTextChangedListener(object: TextWatcher {
				override fun afterTextChanged(s: Editable?) {
					this@SiteLoginActivity.loginPresenter.validateInput(
						siteType = selectedSiteType,
						site = viewBinding.loginInputSiteUrl.text.toString(),
						email = viewBinding.loginInputEmail.text.toString(),
						passwordEmpty = viewBinding.loginInputPassword.text.isEmpty()
					)
				}
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
			})

			// Pressing done on the nickname keyboard logs in; returning false leaves the editor's
			// default action in place.
			viewBinding.loginInputNickname.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) login(); false }

			// Validates the initial, normally empty, fields; the next line then forces
			// NotAvailable whatever validation reported, so the button starts disabled.
			this.loginPresenter.validateInput(
				siteType = selectedSiteType,
				site = viewBinding.loginInputSiteUrl.text.toString(),
				email = viewBinding.loginInputEmail.text.toString(),
				passwordEmpty = viewBinding.loginInputPassword.text.isEmpty()
			)
			this.loginPresenter.updateState.invoke(LoginStateEnum.NotAvailable)
		}

	}

	private fun addBaseTappedListeners() {
		viewBinding.loginButtonLogin.setOnClickListener { hideKeyboard() }
		viewBinding.loginImageBackground.setOnClickListener { hideKeyboard() }
	}

	/**
	 * Fills the form from a saved site and locks every field except the password.
	 */
	private fun setupExistingSite(site: Site) {
		runOnUiThread {
			selectSiteType(site.type)
		}

		if (site.type == SiteType.Valbeto10) {
			val siteUri = Uri.Builder().scheme("https").authority(site.authority).path(site.id)
			viewBinding.loginInputSiteUrl.setText(siteUri.toString())
		} else {
			viewBinding.loginInputSiteUrl.setText(site.id)
			viewBinding.loginImageP10Logo.visibility = View.GONE
		}
		viewBinding.loginInputEmail.setText(site.username)
		viewBinding.loginInputNickname.setText(site.nickname)

		viewBinding.loginInputSiteUrl.isEnabled = false
		viewBinding.loginInputEmail.isEnabled = false
		viewBinding.loginInputNickname.isEnabled = false
		viewBinding.loginInputPassword.addTextChangedListener(object: TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				this@SiteLoginActivity.loginPresenter.validateInput(
					siteType = selectedSiteType,
					site = viewBinding.loginInputSiteUrl.text.toString(),
					email = viewBinding.loginInputEmail.text.toString(),
					passwordEmpty = viewBinding.loginInputPassword.text.isEmpty()
				)
			}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
		})

		// Stays disabled until the presenter reports Ready from password validation.
		viewBinding.loginButtonLogin.isEnabled = false
		viewBinding.loginInputPassword.requestFocus()
		// Opens the soft keyboard so the focused password field can be typed into at once.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

		// Done on the password keyboard logs in, as the nickname field does in the new-site flow.
		viewBinding.loginInputPassword.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) login(); false }
	}

	/**
	 * Unregisters the listener under this screen's tag and releases the presenter before the
	 * activity is torn down.
	 */
	override fun onDestroy() {
		InternalNotificationManager.unregisterNotificationListener(tag)
		this@SiteLoginActivity.loginPresenter.destroy()
		super.onDestroy()
	}

	/**
	 * Net2 removes any focus listener, so switching types leaves no URL prefill behind; other
	 * types outside the two cases change nothing.
	 */
	private fun selectSiteType(siteType: SiteType) {
		when (siteType) {
			SiteType.Net2 -> {
				val loginInputSiteUrl = viewBinding.loginInputSiteUrl

				viewBinding.loginImageP10Logo.visibility = View.GONE
				viewBinding.loginImageNet2Logo.visibility = View.VISIBLE
				loginInputSiteUrl.hint = getString(R.string.login_site_net2_hint)
				viewBinding.loginInputEmail.hint = getString(R.string.login_username_net2_hint)
				loginInputSiteUrl.onFocusChangeListener = null
			}
			SiteType.Valbeto10 -> {
				val loginInputSiteUrl = viewBinding.loginInputSiteUrl

				viewBinding.loginImageNet2Logo.visibility = View.GONE
				viewBinding.loginImageP10Logo.visibility = View.VISIBLE
				loginInputSiteUrl.hint = getString(R.string.login_site_p10_hint)
				viewBinding.loginInputEmail.hint = getString(R.string.login_username_p10_hint)
				loginInputSiteUrl.setOnFocusChangeListener { _, hasFocus ->
					if (hasFocus) {
						// The base URL is filled in only when the field is empty, so a typed or
						// existing address is never overwritten on refocus.
						if (loginInputSiteUrl.text.isEmpty()) {
							val baseUrlString = getString(R.string.base_p10_url)
							loginInputSiteUrl.setText(baseUrlString)

							// Move the cursor to the end shortly after the base URL has been filled in
							loginInputSiteUrl.postDelayed({ loginInputSiteUrl.setSelection(baseUrlString.length) }, 25)
						}
					}
				}
			}
			else -> { }
		}
	}

	private fun setupLoginButton() {
		viewBinding.loginButtonLogin.setOnClickListener { login() }
	}

	private fun login() {
		val site = viewBinding.loginInputSiteUrl.text.toString()
		val nickname = viewBinding.loginInputNickname.text.toString()
		val email = viewBinding.loginInputEmail.text.toString()
		// Valbeto10 sends a SHA-1 of the password text; other types encrypt the text's UTF-8 bytes
		// with generateEncryptedText.
		val password = if (this@SiteLoginActivity.selectedSiteType == SiteType.Valbeto10) {
			SecureHashInteractor.generateSHA1(viewBinding.loginInputPassword.text.toString())
		} else {
			viewBinding.loginInputPassword.text.toString().toByteArray().run {
				SecureHashInteractor.generateEncryptedText(this)
			}
		}

		// On failure the response code is shown through the error display and the form stays open;
		// on success the activity finishes.
		this@SiteLoginActivity.loginPresenter.createOrLoginToSite(
			type = this@SiteLoginActivity.selectedSiteType,
			url = site,
			nickname = nickname,
			email = email,
			pass = password,
			loginClosure = { loginSuccessful, responseCode ->
				if (!loginSuccessful) {
					val bundle = Bundle()
					bundle.putInt(IntentKeyEnum.ResponseCode.key, responseCode)
					AppRouter.displayLoginError(this, bundle)
				} else {
					finish()
				}
			}
		)

		// Only requests a collection; the runtime may ignore it.
		System.gc()
	}
}
