/*
 * Hosts the app's single Compose UI and picks one screen from the sign-in data, the PIN state, the
 * app lock and the chosen role. The checks run in a fixed order: sign-in, PIN creation, PIN check,
 * role choice, linking, and then the parent app or the child's home and settings. State is shared
 * through objects such as PolicyRepo, SyncStore, VpnState and AppLock. Turning protection on
 * follows a chain: the notification permission on Android 13+, then VPN consent, then
 * GuardVpnService.start. onResume re-reads system settings and refreshes the tunnel, and onStop
 * locks the app again.
 */
package uz.himoya.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uz.himoya.app.apps.AppCatalog
import uz.himoya.app.apps.AppGuardState
import uz.himoya.app.guard.AppLock
import uz.himoya.app.guard.PinStore
import uz.himoya.app.guard.PrivateDnsCheck
import uz.himoya.app.notify.ParentWatchService
import uz.himoya.app.policy.PolicyRepo
import uz.himoya.app.policy.TimeText
import uz.himoya.app.sync.GoogleAuth
import uz.himoya.app.sync.Role
import uz.himoya.app.sync.SyncStore
import uz.himoya.app.ui.auth.RoleLinkScreen
import uz.himoya.app.ui.auth.SignInScreen
import uz.himoya.app.ui.home.HomeScreen
import uz.himoya.app.ui.parent.ParentApp
import uz.himoya.app.ui.pin.PinMode
import uz.himoya.app.ui.pin.PinScreen
import uz.himoya.app.ui.role.RoleScreen
import uz.himoya.app.ui.settings.SettingsScreen
import uz.himoya.app.ui.theme.AppTheme
import uz.himoya.app.vpn.GuardVpnService
import uz.himoya.app.vpn.ProtectionStatus
import uz.himoya.app.vpn.VpnState

class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate before setContent reads pinStore.isSet, so it must not be touched
     * earlier.
     */
    private lateinit var pinStore: PinStore

    /**
     * Compose state, so HomeScreen recomposes when onResume writes a new provider value.
     */
    private var privateDnsProvider by mutableStateOf<String?>(null)
        private set
    /**
     * Also Compose state and refreshed in onResume, so SettingsScreen shows the current
     * accessibility status after the user returns from system settings.
     */
    private var appGuardEnabled by mutableStateOf(false)
        private set
    /**
     * A plain field, not state: it limits the parent notification prompt to one launch per
     * activity instance. Once it is set, startParentWatch starts the service even if the
     * permission is still denied.
     */
    private var askedParentNotifications = false

    /** VPN ruxsatini so'raydi. RESULT_OK — foydalanuvchi ruxsat berdi. */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) GuardVpnService.start(this)
    }

    /**
     * Bildirishnoma ruxsati javob bergach — natijasidan qat'i nazar VPN
     * ruxsatini so'raymiz.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { askVpnConsent() }

    /** Ota-ona monitoringi boshlanganda bildirishnoma ruxsati — alohida so'raladi. */
    private val parentNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ParentWatchService.start(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable edge-to-edge for the app
        enableEdgeToEdge()

        // PolicyRepo and SyncStore are initialised here, before setContent, because the
        // composition reads their flows right away.
        pinStore = PinStore(this)
        PolicyRepo.init(this)
        SyncStore.init(this)

        setContent {
            AppTheme {
                // Read once through remember; after that it changes only through the CREATE
                // callback below.
                var pinSet by remember { mutableStateOf(pinStore.isSet) }
                var settingsOpen by remember { mutableStateOf(false) }
                // The policy is collected on every screen because both SettingsScreen and the
                // bedtimeEnd text on HomeScreen need it.
                val policy = PolicyRepo.policy.collectAsStateWithLifecycle().value
                val sync = SyncStore.state.collectAsStateWithLifecycle().value

                // Each branch assumes every earlier check has passed. For example, a signed-in,
                // unlocked CHILD with a PIN, a deviceToken and settingsOpen false falls through to
                // HomeScreen.
                if (sync.accountEmail == null || sync.userToken == null) {
                    // Hisobga hali kirilmagan — kirish ekrani.
                    SignInScreen(this)
                } else if (!pinSet) {
                    // PIN hali o'rnatilmagan — yangi PIN yaratiladi.
                    PinScreen(PinMode.CREATE, pinStore, {
                        // Both flags are set, so the next recomposition skips the VERIFY branch
                        // right after a PIN is created.
                        pinSet = true
                        AppLock.unlocked = true
                    })
                } else if (!AppLock.unlocked) {
                    PinScreen(PinMode.VERIFY, pinStore, { AppLock.unlocked = true })
                } else if (sync.role == null) {
                    // Saving the role changes SyncStore state, which moves the composition on to
                    // the matching linking branch.
                    RoleScreen { role ->
                        SyncStore.update { it.copy(role = role) }
                        // Ota-ona bo'lib tanlagan onda — darhol
                        // kuzatuvchini ishga tushiramiz.
                        if (role == Role.PARENT) startParentWatch()
                    }
                } else if (sync.role == Role.PARENT && sync.parentToken == null) {
                    // Ota-ona hali bola qurilmasiga ulanmagan — ulash ekrani.
                    RoleLinkScreen(Role.PARENT) {
                        // Clearing the role makes the role == null branch match again, so the user
                        // returns to RoleScreen.
                        SyncStore.update { it.copy(role = null) }
                    }
                } else if (sync.role == Role.PARENT) {
                    // Reached only when the parent has a parentToken. Both callbacks stop the
                    // watcher so it does not keep running after the parent leaves this role or
                    // signs out.
                    ParentApp(
                        onSwitchRole = {
                            SyncStore.update { it.copy(role = null) }
                            ParentWatchService.stop(this)
                        },
                        onSignOut = {
                            ParentWatchService.stop(this)
                            GoogleAuth.signOut()
                        },
                    )
                } else if (sync.deviceToken == null) {
                    // Bola hisobi — alohida ulash kodi bilan bog'lanadi.
                    RoleLinkScreen(Role.CHILD) {
                        // Same return path as the parent link screen: with the role cleared,
                        // RoleScreen shows again.
                        SyncStore.update { it.copy(role = null) }
                    }
                } else if (settingsOpen) {
                    // Tizim "orqaga" tugmasi sozlamadan shu ekranni olib chiqsin.
                    BackHandler { settingsOpen = false }
                    // remember is dropped when this branch leaves the composition, so the app list
                    // is reloaded each time settings is opened.
                    val apps = remember { AppCatalog.load(this) }
                    SettingsScreen(
                        policy = policy,
                        onChange = { change ->
                            PolicyRepo.update(change)
                            // Himoya yoqilgan bo'lsa — yangi qoidalar bilan
                            // ulanishni qayta ko'taramiz.
                            if (VpnState.status.value == ProtectionStatus.ON) {
                                // Refresh runs only when protection is ON, so editing settings
                                // never starts a VPN that is stopped.
                                GuardVpnService.refresh(this)
                            }
                        },
                        onBack = { settingsOpen = false },
                        extra = {
                            Text("🔒 O'rnatib bo'lmaydi: ", style = MaterialTheme.typography.bodySmall)
                        },
                        apps = apps,
                        appGuardEnabled = appGuardEnabled,
                        onEnableAppGuard = {
                            openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        },
                    )
                } else {
                    // These flows are collected only while HomeScreen is shown, and collection
                    // follows the lifecycle.
                    val bedtime by VpnState.bedtimeActive.collectAsStateWithLifecycle()
                    val status by VpnState.status.collectAsStateWithLifecycle()
                    val checked by VpnState.checkedRequests.collectAsStateWithLifecycle()
                    val blocked by VpnState.blockedRequests.collectAsStateWithLifecycle()
                    val system by VpnState.systemSettings.collectAsStateWithLifecycle()
                    HomeScreen(
                        status = status,
                        checkedRequests = checked,
                        blockedRequests = blocked,
                        systemSettings = system,
                        privateDnsProvider = privateDnsProvider,
                        bedtimeActive = bedtime,
                        bedtimeEnd = TimeText.format(policy.bedtimeEnd),
                        onTurnOn = ::turnOn,
                        onTurnOff = { GuardVpnService.stop(this) },
                        onOpenSettings = { settingsOpen = true },
                        onOpenVpnSettings = { openSettings(Settings.ACTION_VPN_SETTINGS) },
                        onOpenNetworkSettings = { openSettings(Settings.ACTION_WIRELESS_SETTINGS) },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Ilova ochilganda/qaytganda — Shaxsiy DNS va app-guard holatini
        // tizimdan qayta o'qiymiz.
        privateDnsProvider = PrivateDnsCheck.customProvider(this)
        // A user can come back from the accessibility screen opened through onEnableAppGuard, so
        // the value is read again on every resume.
        appGuardEnabled = AppGuardState.isEnabled(this)
        // VPN faol bo'lsa — tunnelni yangilaymiz.
        if (VpnState.status.value == ProtectionStatus.ON) GuardVpnService.refresh(this)
        // Qurilma ota-ona rejimida bo'lsa — kuzatuvchini ishga tushiramiz.
        if (SyncStore.current.role == Role.PARENT) startParentWatch()
    }

    /**
     * Ota-ona kuzatuv servisini ishga tushiradi; kerak bo'lsa avval
     * bildirishnoma ruxsatini bir marta so'raydi.
     */
    private fun startParentWatch() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // devices, or once the prompt has been asked, the code skips straight to starting the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            !askedParentNotifications
        ) {
            askedParentNotifications = true
            // Returns here; the launcher callback starts ParentWatchService whether the user
            // grants or denies the permission.
            parentNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        ParentWatchService.start(this)
    }

    override fun onStop() {
        super.onStop()
        // Ilovadan chiqib ketilganda — keyingi ochilishda PIN yana so'ralsin.
        // Qurilma aylantirilganda (rotation) — qulf qo'yilmaydi.
        if (!isChangingConfigurations) AppLock.unlocked = false
    }

    /**
     * Unlike startParentWatch, this has no asked-once flag, so each tap can launch the
     * notification prompt again while the permission is denied.
     */
    private fun turnOn() {
        // Avval bildirishnoma ruxsati, keyin VPN ruxsati so'raladi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The notificationPermission callback calls askVpnConsent whatever the result, so a
            // denial never blocks the VPN.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        askVpnConsent()
    }

    private fun askVpnConsent() {
        // prepare returns null when this app already holds VPN consent. Otherwise it returns the
        // Intent for the system consent dialog, and vpnConsent starts the service only on
        // RESULT_OK.
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else GuardVpnService.start(this)
    }

    private fun openSettings(action: String) {
        try {
            // Used for the VPN, wireless and accessibility screens.
            startActivity(Intent(action))
        } catch (_: ActivityNotFoundException) {
            // If no activity handles the specific action, the user goes to the general settings
            // screen instead. A failure here is not caught.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
