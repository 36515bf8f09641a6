/*
 * Wires the kiosk app's dependencies by hand, holding the clients, stores and repositories it
 * builds. Network APIs, stores, repositories, the printer driver and the socket are lazy
 * singletons built on first access, while each use case property builds a new instance on every
 * read. init must run before any member that reads appContext is touched, because the lazy
 * builders for telemetry, the stores, the printer driver, the renderer and the device info
 * provider use it. init then starts collectors on appScope: session changes from SessionStore flow
 * into the interceptors, the socket connection and the public config load, and printer settings
 * flow into the driver, whose detected model flows back into the settings.
 */
package br.com.drarenex.totem.di

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import br.com.drarenex.totem.data.auth.AuthInterceptor
import br.com.drarenex.totem.data.auth.SessionStore
import br.com.drarenex.totem.data.auth.TotemHeadersInterceptor
import br.com.drarenex.totem.data.device.AndroidDeviceInfoProvider
import br.com.drarenex.totem.data.diagnostic.TelemetryLogger
import br.com.drarenex.totem.data.network.ApiClient
import br.com.drarenex.totem.data.network.ConfigurationsApi
import br.com.drarenex.totem.data.network.GileadeAuthApi
import br.com.drarenex.totem.data.network.PessoaPublicApi
import br.com.drarenex.totem.data.network.PublicConfigApi
import br.com.drarenex.totem.data.network.TotemApi
import br.com.drarenex.totem.data.network.UnifiedCheckinApi
import br.com.drarenex.totem.data.printer.BrotherUsbPrinterDriver
import br.com.drarenex.totem.data.printer.BrotherWifiPrinterDriver
import br.com.drarenex.totem.data.printer.PrinterModelPref
import br.com.drarenex.totem.data.printer.PrinterSettingsStore
import br.com.drarenex.totem.data.printer.PrinterTransport
import br.com.drarenex.totem.data.printer.SwitchablePrinterDriver
import br.com.drarenex.totem.data.repository.AuthRepositoryImpl
import br.com.drarenex.totem.data.repository.CheckinRepositoryImpl
import br.com.drarenex.totem.data.repository.PrinterCatalogRepositoryImpl
import br.com.drarenex.totem.data.repository.RegistrationRepositoryImpl
import br.com.drarenex.totem.data.repository.TemplateRepositoryImpl
import br.com.drarenex.totem.data.socket.SocketIoClient
import br.com.drarenex.totem.domain.device.DeviceInfoProvider
import br.com.drarenex.totem.domain.driver.PrinterDriver
import br.com.drarenex.totem.domain.model.PrinterState
import br.com.drarenex.totem.domain.render.LabelRenderer
import br.com.drarenex.totem.domain.repository.AuthRepository
import br.com.drarenex.totem.domain.repository.CheckinRepository
import br.com.drarenex.totem.domain.repository.PrinterCatalogRepository
import br.com.drarenex.totem.domain.repository.RegistrationRepository
import br.com.drarenex.totem.domain.repository.TemplateRepository
import br.com.drarenex.totem.domain.socket.SocketClient
import br.com.drarenex.totem.domain.usecase.FindResponsavelUseCase
import br.com.drarenex.totem.domain.usecase.HandlePrintEventUseCase
import br.com.drarenex.totem.domain.usecase.LoadPublicConfigUseCase
import br.com.drarenex.totem.domain.usecase.LoginUseCase
import br.com.drarenex.totem.domain.usecase.LogoutUseCase
import br.com.drarenex.totem.domain.usecase.ObservePrinterStateUseCase
import br.com.drarenex.totem.domain.usecase.PrintCalibrationLabelUseCase
import br.com.drarenex.totem.domain.usecase.PrintTestLabelUseCase
import br.com.drarenex.totem.domain.usecase.RegisterUnifiedCheckinUseCase
import br.com.drarenex.totem.domain.usecase.SelectIgrejaUseCase
import br.com.drarenex.totem.domain.usecase.SubmitCheckinUseCase
import br.com.drarenex.totem.domain.usecase.UploadFotoUseCase
import br.com.drarenex.totem.render.AndroidLabelRenderer
import br.com.drarenex.totem.ui.flow.CheckinFlowState
import br.com.drarenex.totem.ui.flow.PrintProgressHolder
import br.com.drarenex.totem.ui.flow.PublicConfigCache
import br.com.drarenex.totem.ui.locale.LocaleApplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

/**
 * Service Locator manual (sem framework de DI). Mantém singletons compartilhados pelos
 * use cases/repositories e é inicializado uma vez via [init].
 */
object ServiceLocator {

    /** Endpoint do Socket.IO do servidor de impressão (a propriedade totem.backendUrl o substitui). */
    private val SOCKET_URL = System.getProperty("totem.backendUrl")?.let { "$it/" } ?: "http://print-server.example/"

    /**
     * Set only by init. Reading it earlier throws UninitializedPropertyAccessException, so every
     * lazy member that builds with it must stay untouched until init has run.
     */
    private lateinit var appContext: Context

    /** Escopo de app (mesmo ciclo do processo) para observadores de sessão. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Its first access is inside init, right after appContext is assigned, so it is built with the
     * application context and logs with debug off.
     */
    val telemetry: TelemetryLogger by lazy { TelemetryLogger(appContext, debug = false) }

    // --- Persistência ---
    val sessionStore: SessionStore by lazy { SessionStore(appContext) }

    // --- Rede ---
    val authInterceptor: AuthInterceptor by lazy { AuthInterceptor() }
    /**
     * This instance and authInterceptor are the ones init's collectors write to, so the token and
     * headers they set reach every request from APIs built on apiClient.
     */
    val totemHeadersInterceptor: TotemHeadersInterceptor by lazy { TotemHeadersInterceptor() }
    /**
     * Takes both interceptor singletons by reference. Its builders below are shared by all API
     * properties, so building any API forces both interceptors and the client.
     */
    val apiClient: ApiClient by lazy { ApiClient(authInterceptor, totemHeadersInterceptor) }

    /**
     * Each API is created from one of ApiClient's named clients. The auth API uses gileadeAuth,
     * the totem API uses totem, and the printer catalog API uses configurations.
     */
    val gileadeAuthApi: GileadeAuthApi by lazy { apiClient.gileadeAuth.create(GileadeAuthApi::class.java) }
    val totemApi: TotemApi by lazy { apiClient.totem.create(TotemApi::class.java) }
    val configurationsApi: ConfigurationsApi by lazy {
        apiClient.configurations.create(ConfigurationsApi::class.java)
    }
    /**
     * publicConfigApi, unifiedCheckinApi and pessoaPublicApi all come from the same publicMyKids
     * client and are used together only by registrationRepository.
     */
    val publicConfigApi: PublicConfigApi by lazy {
        apiClient.publicMyKids.create(PublicConfigApi::class.java)
    }
    val unifiedCheckinApi: UnifiedCheckinApi by lazy {
        apiClient.publicMyKids.create(UnifiedCheckinApi::class.java)
    }
    val pessoaPublicApi: PessoaPublicApi by lazy {
        apiClient.publicMyKids.create(PessoaPublicApi::class.java)
    }

    // --- Repositories ---
    val authRepository: AuthRepository by lazy {
        // Gets the same sessionStore that init observes, so a session this repository stores
        // drives the token, the oi header, the socket and the config load.
        AuthRepositoryImpl(gileadeAuthApi, sessionStore)
    }

    val checkinRepository: CheckinRepository by lazy { CheckinRepositoryImpl(totemApi) }

    /** Estado compartilhado do fluxo de check-in. */
    val checkinFlowState: CheckinFlowState by lazy { CheckinFlowState() }

    val templateRepository: TemplateRepository by lazy {
        // Also receives the shared sessionStore, so it sees the same session state as the auth
        // flow.
        TemplateRepositoryImpl(totemApi, sessionStore)
    }

    val printerCatalogRepository: PrinterCatalogRepository by lazy {
        PrinterCatalogRepositoryImpl(configurationsApi)
    }

    /** Cache da config pública. */
    val publicConfigCache: PublicConfigCache by lazy { PublicConfigCache() }

    val registrationRepository: RegistrationRepository by lazy {
        // The three public APIs are passed in this order: config, unified check-in, then pessoa.
        RegistrationRepositoryImpl(publicConfigApi, unifiedCheckinApi, pessoaPublicApi)
    }

    // --- Impressora ---
    val printerSettingsStore: PrinterSettingsStore by lazy {
        PrinterSettingsStore(appContext)
    }

    /** Driver trocável em runtime (padrão QL-810W + USB). */
    val printerDriver: SwitchablePrinterDriver by lazy {
        // Starts on USB with QL_810W until init's settings collectors push the stored transport
        // and model. The factory is exhaustive over PrinterTransport: USB builds a Brother USB
        // driver and WIFI a Brother Wi-Fi driver, each for the given model.
        SwitchablePrinterDriver(
            initialTransport = PrinterTransport.USB,
            initialModel = PrinterModelPref.QL_810W,
            factory = { transport, model ->
                when (transport) {
                    PrinterTransport.USB -> BrotherUsbPrinterDriver(appContext, model)
                    PrinterTransport.WIFI -> BrotherWifiPrinterDriver(appContext, model)
                }
            },
        )
    }

    val labelRenderer: LabelRenderer by lazy {
        AndroidLabelRenderer(appContext)
    }

    val deviceInfoProvider: DeviceInfoProvider by lazy {
        AndroidDeviceInfoProvider(appContext)
    }

    // --- Socket.IO (canal de impressão) ---
    val socketClient: SocketClient by lazy { SocketIoClient(SOCKET_URL) }

    // --- Impressão por evento ---
    val printProgressHolder: PrintProgressHolder by lazy { PrintProgressHolder() }
    /**
     * Shares the socket, driver, renderer and progress holder singletons with the rest of the app,
     * so the settings and UI observe the same printer and progress state. It only acts on events
     * after init calls start.
     */
    val handlePrintEventUseCase: HandlePrintEventUseCase by lazy {
        HandlePrintEventUseCase(
            socket = socketClient,
            driver = printerDriver,
            renderer = labelRenderer,
            progress = printProgressHolder,
        )
    }

    /**
     * The order matters: appContext is set before any context-based lazy member is built, and
     * telemetry starts before its first log. All collectors run on appScope, which uses the main
     * dispatcher. The public config is loaded only when the session has both oi and impressoraId.
     * For example, oi present with a null impressoraId maps to null and loads nothing, and a
     * repeated equal pair is filtered out.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        telemetry.start(appScope)
        telemetry.log("ServiceLocator", "init: app started")
        // O interceptor sempre recebe o token atual da sessão.
        sessionStore.session
            .onEach { session -> authInterceptor.token = session?.token }
            .launchIn(appScope)
        // Header `oi` da sessão + Gumga-Token da igreja.
        sessionStore.session
            .map { it?.oi }
            .distinctUntilChanged()
            .onEach { totemHeadersInterceptor.oi = it }
            .launchIn(appScope)
        // Kept separate from the session flow, so the Gumga token updates on its own while oi
        // still comes from the session. Duplicate emissions are skipped, so the interceptor field
        // is rewritten only when the value changes.
        sessionStore.igrejaGumgaToken
            .distinctUntilChanged()
            .onEach { totemHeadersInterceptor.gumgaToken = it }
            .launchIn(appScope)

        // Habilita a impressão por evento.
        handlePrintEventUseCase.start(appScope)

        // Conecta o socket ao autenticar com impressora_id; desconecta ao deslogar.
        sessionStore.session
            .map { it?.impressoraId }
            .distinctUntilChanged()
            .onEach { impressoraId ->
                if (impressoraId == null) socketClient.disconnect()
                else socketClient.connect(impressoraId)
            }
            .launchIn(appScope)
        // Carrega a config pública da igreja (limites de idade, re-check-in, idioma) lida pela
        // seleção de crianças e pelo LocaleApplier, assim que há igreja e impressora.
        sessionStore.session
            .map { s -> s?.oi?.let { oi -> s.impressoraId?.let { oi to it } } }
            .distinctUntilChanged()
            .onEach { target -> target?.let { (oi, impressoraId) -> loadPublicConfigUseCase(oi, impressoraId) } }
            .launchIn(appScope)

        // Aplica ao driver o transporte/modelo escolhidos nos Ajustes (em runtime).
        printerSettingsStore.transport
            .distinctUntilChanged()
            .onEach { printerDriver.setTransport(it) }
            .launchIn(appScope)
        // Each new model from the settings reaches the driver through setModel. The auto-detect
        // collector below writes into this same flow.
        printerSettingsStore.model
            .distinctUntilChanged()
            .onEach { printerDriver.setModel(it) }
            .launchIn(appScope)

        // Assim que a impressora conectada é reconhecida, grava o modelo detectado
        // nas configurações pra bater com o aparelho real.
        printerDriver.state
            .mapNotNull { (it as? PrinterState.Ready)?.let { ready -> PrinterModelPref.fromDeviceName(ready.modelName) } }
            .distinctUntilChanged()
            .onEach { detected ->
                telemetry.log("ServiceLocator", "Modelo auto-detectado pelo dispositivo: $detected")
                // Closes a loop. Ready state maps through fromDeviceName, and names it cannot map
                // become null and are dropped by mapNotNull. The detected model is saved, the
                // model flow emits it, and the driver receives setModel. The distinctUntilChanged
                // calls on both flows keep a repeated Ready with the same name from rewriting the
                // settings again.
                printerSettingsStore.setModel(detected)
            }
            .launchIn(appScope)

        // Aplica o idioma efetivo globalmente no app.
        LocaleApplier(sessionStore, publicConfigCache) { locales ->
            AppCompatDelegate.setApplicationLocales(locales)
        }.start(appScope)
    }

    // --- Use cases ---
    val loginUseCase: LoginUseCase get() = LoginUseCase(authRepository)
    /**
     * Like every use case below, this getter builds a new object on each read. The shared
     * repositories underneath remain the singletons.
     */
    val selectIgrejaUseCase: SelectIgrejaUseCase get() = SelectIgrejaUseCase(authRepository)
    val logoutUseCase: LogoutUseCase get() = LogoutUseCase(authRepository)
    val findResponsavelUseCase: FindResponsavelUseCase
        get() = FindResponsavelUseCase(checkinRepository)
    val submitCheckinUseCase: SubmitCheckinUseCase get() = SubmitCheckinUseCase(checkinRepository)
    /**
     * A fresh instance is also built for each session emission in init that triggers a config
     * load. It writes into the single publicConfigCache that LocaleApplier reads.
     */
    val loadPublicConfigUseCase: LoadPublicConfigUseCase
        get() = LoadPublicConfigUseCase(registrationRepository, publicConfigCache)
    val registerUnifiedCheckinUseCase: RegisterUnifiedCheckinUseCase
        get() = RegisterUnifiedCheckinUseCase(registrationRepository)
    /**
     * Uses the same registrationRepository as the config and unified check-in use cases.
     */
    val uploadFotoUseCase: UploadFotoUseCase get() = UploadFotoUseCase(registrationRepository)
    /**
     * Builds test labels with the shared renderer and device info, then sends them through
     * whichever driver the switchable driver currently has selected.
     */
    val printTestLabelUseCase: PrintTestLabelUseCase
        get() = PrintTestLabelUseCase(printerDriver, labelRenderer, deviceInfoProvider)
    val printCalibrationLabelUseCase: PrintCalibrationLabelUseCase
        get() = PrintCalibrationLabelUseCase(printerDriver)
    /**
     * Reads state from the same switchable driver whose Ready state feeds the model auto-detection
     * in init.
     */
    val observePrinterStateUseCase: ObservePrinterStateUseCase
        get() = ObservePrinterStateUseCase(printerDriver)

}
