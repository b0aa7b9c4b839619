package com.dradavex.miraplace.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes

import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.getColorCompat
import com.dradavex.miraplace.extensions.setInvisible
import com.dradavex.miraplace.extensions.setVisible

/**
 * This class is responsible for placing a generic layout that can be customized by each
 * Activity.
 * It places a customized header in every Activity, avoiding duplicate code
 */

abstract class BaseToolbarActivity : BaseActivity() {

  protected lateinit var rlRoot: RelativeLayout
  protected lateinit var flContentContainer: FrameLayout
  protected lateinit var ivLeftButton: ImageView
  protected lateinit var ivRightButton: ImageView
  protected lateinit var ivLogo: ImageView
  protected lateinit var tvToolbarTitle: TextView
  protected lateinit var tvRightText: TextView
  protected lateinit var tvRightBadge: TextView

  private var toolbarHasBadge: Boolean = false

  // region ──────────────────────────── Override Methods ────────────────────────────

  override val layoutRes: Int
    get() = R.layout.activity_toolbar

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Get the UI elements
    rlRoot = findViewById(R.id.rl_toolbar_activity_root)
    flContentContainer = findViewById(R.id.fl_content_container)
    ivLeftButton = findViewById(R.id.iv_header_left)
    ivRightButton = findViewById(R.id.iv_header_right)
    tvToolbarTitle = findViewById(R.id.tv_header_title)
    tvRightText = findViewById(R.id.tv_header_right)
    tvRightBadge = findViewById(R.id.tv_header_right_badge)
    ivLogo = findViewById(R.id.iv_header_logo)

    // Place the content
    if (contentRes != 0) {
      // Inflating with the container as parent but attachToRoot false applies its layout params,
      // then addView attaches it once. A content res of 0 leaves the container empty.
      flContentContainer.addView(LayoutInflater.from(this).inflate(contentRes, flContentContainer, false))
    }

    // This runs inside onCreate, so the subclass's overrides are called before any code after its
    // own super.onCreate call. They must not depend on state set up later.
    updateEnvironment()
  }

  // endregion ────────────────────────── Override Methods ────────────────────────────

  // region ──────────────────────────── Abstract Methods ────────────────────────────

  /** @return the resource file of the content layout */
  @get:LayoutRes
  protected abstract val contentRes: Int

  /** Filling the Background Image of the Activity
   * @return an Image Resource (e.g.: R.drawable.bg_), or 0 for a transparent background
   */
  @DrawableRes
  protected abstract fun backgroundDrawable(): Int

  /** Filling the Toolbar Title
   * @return a String containing the Title (e.g.: getString(R.string.title)), or null to hide it
   */
  protected abstract fun toolbarTitle(): String?

  /** Description of Left Button Action */
  protected abstract fun leftButtonClick()

  /** Description of Right Button Action */
  protected abstract fun rightButtonClick()

  /**
   * Whether or not the logo will be displayed in the toolbar
   * @return True if the Logo will be displayed and False if otherwise
   */
  protected abstract val toolbarHasLogo: Boolean

  // endregion ────────────────────────── Abstract Methods ────────────────────────────

  // region ──────────────────────────── Open Methods ────────────────────────────

  /** @return the Image Resource of the Left Button. If it returns 0, the button will not be shown */
  @DrawableRes
  protected open fun leftButtonRes(): Int {
    return R.drawable.btn_back
  }

  /** @return the Image Resource of the Right Button. If it returns 0, the button will not be shown */
  @DrawableRes
  protected open fun rightButtonRes(): Int {
    return 0
  }

  /** @return the String Text of the Right Button. If it returns null, the button will not be shown */
  protected open fun rightButtonText(): String? {
    return null
  }

  // endregion ────────────────────────── Open Methods ────────────────────────────

  // region ──────────────────────────── Public Methods ────────────────────────────

  /** Updates the views' state using the values provided by the subclass */
  fun updateEnvironment() {
    // Set the left button
    if (leftButtonRes() == 0) {
      // INVISIBLE rather than GONE keeps the button's space, so the rest of the toolbar does not
      // shift.
      ivLeftButton.visibility = View.INVISIBLE
    } else {
      ivLeftButton.visibility = View.VISIBLE
      ivLeftButton.setImageResource(leftButtonRes())
    }
    // The listeners are rebound on every call, even to hidden views. Running updateEnvironment
    // again replaces any listener set through updateLeftButton, updateRightButton or
    // updateRightText.
    ivLeftButton.setOnClickListener { leftButtonClick() }

    // Set the right button
    if (rightButtonRes() == 0) {
      ivRightButton.visibility = View.INVISIBLE
    } else {
      ivRightButton.visibility = View.VISIBLE
      ivRightButton.setImageResource(rightButtonRes())
    }
    ivRightButton.setOnClickListener { rightButtonClick() }

    // Set the right button text
    if (rightButtonText() == null) {
      tvRightText.visibility = View.INVISIBLE
    } else {
      // A non-null right text always wins over the right icon. This must run after the icon step,
      // or a non-zero rightButtonRes() would show the icon and the text together.
      ivRightButton.visibility = View.INVISIBLE
      tvRightText.visibility = View.VISIBLE
      tvRightText.text = rightButtonText()
    }
    tvRightText.setOnClickListener { rightButtonClick() }

    // Sets the Toolbar Title
    if (toolbarTitle() != null) {
      tvToolbarTitle.text = toolbarTitle()
      tvToolbarTitle.visibility = View.VISIBLE
    } else {
      tvToolbarTitle.visibility = View.INVISIBLE
    }

    // Sets the visibility for the badge and the logo
    ivLogo.setInvisible(!toolbarHasLogo)
    // updateBadgeCount never writes toolbarHasBadge, so calling updateEnvironment again resets the
    // badge to this flag and drops any count-based visibility.
    tvRightBadge.setInvisible(!toolbarHasBadge)

    // Set the background
    if (backgroundDrawable() == 0) {
      // A res of 0 gives a transparent color, not a cleared background.
      rlRoot.setBackgroundColor(getColorCompat(android.R.color.transparent))
    } else {
      rlRoot.setBackgroundResource(backgroundDrawable())
    }
  }

  /** @return whether the badge at the top is shown */
  protected fun getToolbarHasBadge(): Boolean {
    return toolbarHasBadge
  }

  // region ──────────────────────────── Update Methods ────────────────────────────

  /**
   * Makes the Toolbar Title visible and updates its text
   *
   * @param text the new Title to be displayed
   */
  fun updateToolbarTitle(text: String?) {
    // The title is shown even for null text, which leaves an empty visible title.
    tvToolbarTitle.setVisible()
    tvToolbarTitle.text = text
  }

  /**
   * Show the button at the top right of the screen
   *
   * @param visible    Sets the Visibility for the Button
   * @param text    Text that will be presented in the button
   * @param colorRes Text Color of the Top Button
   * @param onClickListener  Listener that will be set for the button
   */
  fun updateRightText(visible: Boolean, text: String?, @ColorRes colorRes: Int, onClickListener: View.OnClickListener?) {
    // A null text hides the view whatever visible says. The color and listener change only when it
    // is shown.
    if (visible && text != null) {
      tvRightText.visibility = View.VISIBLE
      tvRightText.text = text
      tvRightText.setTextColor(getColorCompat(colorRes))
      tvRightText.setOnClickListener(onClickListener)
    } else {
      tvRightText.visibility = View.INVISIBLE
    }
  }

  /**
   * Call this method to update the Toolbar Header and Logo
   *
   * @param visible Whether the toolbar should display the logo instead of the title text
   */
  fun updateHeaderLogo(visible: Boolean) {
    ivLogo.setInvisible(!visible)
    // Logo and title are made mutually exclusive here, while updateEnvironment sets each one on
    // its own.
    tvToolbarTitle.setInvisible(visible)
  }

  /**
   * Sets the Button presented in the Top Left of the Toolbar
   *
   * @param visible   is the button visible
   * @param drawableRes desired drawable to be presented
   * @param onClickListener the button's listener
   */
  fun updateLeftButton(visible: Boolean, @DrawableRes drawableRes: Int, onClickListener: View.OnClickListener?) {
    // A drawableRes of 0 hides the button even when visible is true. When hidden, the old image
    // and listener are left in place.
    if (visible && drawableRes != 0) {
      ivLeftButton.visibility = View.VISIBLE
      ivLeftButton.setImageResource(drawableRes)
      ivLeftButton.setOnClickListener(onClickListener)
    } else {
      ivLeftButton.visibility = View.INVISIBLE
    }
  }

  fun toggleLeftButton(visible: Boolean) {
    // Only visibility changes; the image and listener are kept.
    ivLeftButton.setInvisible(!visible)
  }

  /**
   * Updates the Badge Count visible on the right side of the top of the Screen
   *
   * @param visible whether the badge is visible or not
   * @param count the number present in the badge
   */
  fun updateBadgeCount(visible: Boolean, count: Int) {
    tvRightBadge.text = count.toString()
    // The text is always written, but a count of zero or below hides the badge even when visible
    // is true. For example, updateBadgeCount(true, 0) leaves it hidden.
    tvRightBadge.setInvisible(!visible || count <= 0)
  }

  /**
   * Show the button at the top right of the screen and fill with an imageResource
   *
   * @param visible Determines the Button is Visible or not
   * @param drawableRes desired drawable to be presented
   * @param onClickListener the button's listener
   */
  fun updateRightButton(visible: Boolean, @DrawableRes drawableRes: Int, onClickListener: View.OnClickListener?) {
    if (visible && drawableRes != 0) {
      ivRightButton.visibility = View.VISIBLE
      ivRightButton.setImageResource(drawableRes)
      ivRightButton.setOnClickListener(onClickListener)
    } else {
      ivRightButton.visibility = View.INVISIBLE
    }
  }

  /**
   * Updates the Background Image of the Activity
   *
   * @param drawableRes the Drawable Resource of the image, or 0 for a transparent background
   */
  fun updateBackgroundImage(@DrawableRes drawableRes: Int) {
    if (drawableRes == 0) {
      rlRoot.setBackgroundColor(getColorCompat(android.R.color.transparent))
    } else {
      rlRoot.setBackgroundResource(drawableRes)
    }
  }

  // endregion ────────────────────────── Update Methods ────────────────────────────

  // endregion ────────────────────────── Public Methods ────────────────────────────
}
