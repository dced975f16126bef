/*
 * Hosts the invite-users screens. Before any resources load, it wraps the base context with
 * LokaliseContextWrapper. In onCreate it sets the layout and builds an ActivityInterfaceImpl from
 * this activity and Utils.locationService.
 */
package com.mm.neopanicguard.neopg.inviteusers

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.util.Utils

class InviteUsersActivity : AppCompatActivity() {

  /**
   * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var activityInterface: ActivityInterface

  override fun attachBaseContext(newBase: Context?) {
    // The !! throws if the system passes a null context.
    super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_invite_users)
    activityInterface = ActivityInterfaceImpl(this, Utils.locationService)
  }
}
