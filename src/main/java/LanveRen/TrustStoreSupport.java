/*
 * Static helpers that wire SSL trust settings, keeping no state. They read a component's
 * CheckTrustedAuthType, push a server certificate into a component through reflection, and build a
 * TrustManagerProvider from a ConfigBag or a ConnectionContext. fromConfig and fromContext both
 * return DefaultTrustManager.INSTANCE unless UsePlatformSSLValidator reads as true. Otherwise they
 * pass the four JavaTrustStore settings to fromKeyStore. They differ on failure: fromConfig lets
 * the exception propagate, while fromContext logs it through reportInitError and returns
 * UnavailableTrustManager.INSTANCE.
 */
package LanveRen;

import java.io.FileInputStream;
import java.security.KeyStore;

public class TrustStoreSupport {
    /**
     * Logs a fixed message and then the exception itself, both at level 1 in the SSL category. A
     * null logger makes this do nothing.
     */
    public static void reportInitError(Logger logger, Exception xex) {
        if (logger != null) {
            logger.log(1, LogCategories.SSL, "Failed to initialize platform SSL validator.");
            logger.log(1, LogCategories.SSL, xex);
        }
    }

    /**
     * Returns the CheckTrustedAuthType config value of a component, chosen by the first matching
     * instanceof check in a fixed chain. Every branch reads the same key, so among related types
     * the order only decides which cast is used. An unlisted type, a null comp and any exception
     * from config all give an empty string. An empty result can therefore mean any of these cases.
     */
    public static String getAuthType(Object comp) {
        try {
            // To support another component type, add a branch of the same form before the final
            // fallback.
            if (comp instanceof AnchorComponent) {
                return ((AnchorComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ArchComponent) {
                return ((ArchComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ArrowComponent) {
                return ((ArrowComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof AtlasComponent) {
                return ((AtlasComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BadgeComponent) {
                return ((BadgeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BannerComponent) {
                return ((BannerComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BarrelComponent) {
                return ((BarrelComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BasinComponent) {
                return ((BasinComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BeaconComponent) {
                return ((BeaconComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BellComponent) {
                return ((BellComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BoltComponent) {
                return ((BoltComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BridgeComponent) {
                return ((BridgeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof BrookComponent) {
                return ((BrookComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CableComponent) {
                return ((CableComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CanalComponent) {
                return ((CanalComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CandleComponent) {
                return ((CandleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CanyonComponent) {
                return ((CanyonComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CargoComponent) {
                return ((CargoComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CastleComponent) {
                return ((CastleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CedarComponent) {
                return ((CedarComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ChainComponent) {
                return ((ChainComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ChartComponent) {
                return ((ChartComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CliffComponent) {
                return ((CliffComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ClockComponent) {
                return ((ClockComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CloudComponent) {
                return ((CloudComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CoastComponent) {
                return ((CoastComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CometComponent) {
                return ((CometComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CompassComponent) {
                return ((CompassComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CopperComponent) {
                return ((CopperComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CoralComponent) {
                return ((CoralComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CraneComponent) {
                return ((CraneComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CrestComponent) {
                return ((CrestComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CrownComponent) {
                return ((CrownComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof CrystalComponent) {
                return ((CrystalComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DeltaComponent) {
                return ((DeltaComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DesertComponent) {
                return ((DesertComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DialComponent) {
                return ((DialComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DockComponent) {
                return ((DockComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DomeComponent) {
                return ((DomeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DrumComponent) {
                return ((DrumComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof DuneComponent) {
                return ((DuneComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof EagleComponent) {
                return ((EagleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof EchoComponent) {
                return ((EchoComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof EmberComponent) {
                return ((EmberComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof FalconComponent) {
                return ((FalconComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof FerryComponent) {
                return ((FerryComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof FieldComponent) {
                return ((FieldComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof FlagComponent) {
                return ((FlagComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof FlameComponent) {
                return ((FlameComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ForestComponent) {
                return ((ForestComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ForgeComponent) {
                return ((ForgeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof FountainComponent) {
                return ((FountainComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof GateComponent) {
                return ((GateComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof GlacierComponent) {
                return ((GlacierComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof GlobeComponent) {
                return ((GlobeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof GraniteComponent) {
                return ((GraniteComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof GroveComponent) {
                return ((GroveComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof HarborComponent) {
                return ((HarborComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof HawkComponent) {
                return ((HawkComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof HorizonComponent) {
                return ((HorizonComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof IslandComponent) {
                return ((IslandComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof IvoryComponent) {
                return ((IvoryComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof JadeComponent) {
                return ((JadeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof JettyComponent) {
                return ((JettyComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof KiteComponent) {
                return ((KiteComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof LagoonComponent) {
                return ((LagoonComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof LakeComponent) {
                return ((LakeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof LanternComponent) {
                return ((LanternComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof LedgeComponent) {
                return ((LedgeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof LighthouseComponent) {
                return ((LighthouseComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MapleComponent) {
                return ((MapleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MarbleComponent) {
                return ((MarbleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MeadowComponent) {
                return ((MeadowComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MesaComponent) {
                return ((MesaComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MillComponent) {
                return ((MillComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MirrorComponent) {
                return ((MirrorComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof MoonComponent) {
                return ((MoonComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof NeedleComponent) {
                return ((NeedleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof OakComponent) {
                return ((OakComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof OceanComponent) {
                return ((OceanComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof OrbitComponent) {
                return ((OrbitComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof PalmComponent) {
                return ((PalmComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof PebbleComponent) {
                return ((PebbleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof PierComponent) {
                return ((PierComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof PineComponent) {
                return ((PineComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof PlanetComponent) {
                return ((PlanetComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof PrismComponent) {
                return ((PrismComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof QuarryComponent) {
                return ((QuarryComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof QuartzComponent) {
                return ((QuartzComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof RainbowComponent) {
                return ((RainbowComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof RavenComponent) {
                return ((RavenComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ReefComponent) {
                return ((ReefComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof RidgeComponent) {
                return ((RidgeComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof RiverComponent) {
                return ((RiverComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof RocketComponent) {
                return ((RocketComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof SaddleComponent) {
                return ((SaddleComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof SailComponent) {
                return ((SailComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof ShoreComponent) {
                return ((ShoreComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof SignalComponent) {
                return ((SignalComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof SpireComponent) {
                return ((SpireComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof SpruceComponent) {
                return ((SpruceComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof SummitComponent) {
                return ((SummitComponent)comp).config("CheckTrustedAuthType");
            } else if (comp instanceof TowerComponent) {
                return ((TowerComponent)comp).config("CheckTrustedAuthType");
            }

            // Reached when comp matches no listed type, which includes a null comp, since
            // instanceof is false for null.
            return "";
        } catch (Exception xex) {
            // An exception thrown by config is caught here and gives the same result as an
            // unlisted type.
            return "";
        }
    }

    /**
     * Applies serverCert to any object that exposes the three methods bound below, since they are
     * reached through reflection. An empty path changes nothing. After binding, each step logs at
     * level 4 on failure and carries on, so one failed step never stops the next.
     */
    public static void configureServerCert(Object comp, String serverCert, Logger logger) {
        // An empty path returns before any reflection is attempted.
        if (StringUtils.isEmpty(serverCert)) {
            return;
        }

        // slots: 0 = config, 1 = certificate file, 2 = encoded certificate
        ReflectiveInvoker invoker = new ReflectiveInvoker(comp, 3);
        try {
            // All three methods are bound before any is called. If any one is missing, no setting
            // is applied.
            invoker.bind(0, "config", new Class[] { String.class });
            invoker.bind(1, "setSSLAcceptServerCert", new Class[] { String.class });
            invoker.bind(2, "setSSLAcceptServerCert", new Class[] { int.class, String.class, String.class, String.class });
        } catch (Exception xex) {
            if (logger != null) {
                // This failure logs at level 1 with the component itself, unlike the level 4
                // messages that follow.
                logger.log(1, LogCategories.SSL, "Cannot configure SSLServerCert: component [" + comp + "] is not the expected type");
            }

            return;
        }

        // a wildcard value sets no specific server certificate
        if (StringUtils.isEqual("*", serverCert)) {
            // nothing to do
        } else {
            boolean isSet = false;
            // Only a path that names an existing file is tried as a certificate file. For example,
            // a path to an existing file goes to slot 1. If that call throws, isSet stays false
            // and the code falls through to the encoded form below.
            if (StringUtils.fileExists(serverCert)) {
                try {
                    invoker.invoke(1, new Object[] { serverCert });
                    isSet = true;
                } catch (Exception xex) {
                    if (logger != null) {
                        logger.log(4, LogCategories.SSL, "SSLServerCert File: {0}", StringUtils.getMessage(xex));
                    }
                }
            }

            // otherwise treat the value as an encoded certificate
            if (!isSet) {
                try {
                    // The int is boxed, because invoke takes an Object array and reflection
                    // unboxes it to the int parameter. The certificate text comes from
                    // StringUtils.readCertificate with false as its second argument.
                    invoker.invoke(2, new Object[] {
                        Integer.valueOf(9),
                        StringUtils.readCertificate(serverCert, false),
                        "",
                        "*"
                    });
                } catch (Exception xex) {
                    if (logger != null) {
                        logger.log(4, LogCategories.SSL, "SSLServerCert Encoded: {0}", StringUtils.getMessage(xex));
                    }
                }
            }
        }

        // also register the value as trusted CA certificates
        try {
            // This step lies outside the wildcard check, so it runs for every non-empty value,
            // including "*". It also runs whether or not either setter succeeded.
            invoker.invoke(0, new Object[] {
                "SSLServerCACerts=" + StringUtils.readCertificate(serverCert, false)
            });
        } catch (Exception xex) {
            if (logger != null) {
                logger.log(4, LogCategories.SSL, "SSLServerCACert: {0}", StringUtils.getMessage(xex));
            }
        }
    }

    /**
     * Exceptions from fromKeyStore reach the caller. The flag defaults through
     * StringUtils.toBoolean with false as the fallback argument.
     */
    public static TrustManagerProvider fromConfig(ConfigBag cfgBag)
            throws Exception {
        String usePlatformValidatorStr = cfgBag.get("UsePlatformSSLValidator");
        boolean usePlatformValidator =
            StringUtils.toBoolean(usePlatformValidatorStr, false);
        if (!usePlatformValidator) {
            return DefaultTrustManager.INSTANCE;
        }

        return fromKeyStore(
            cfgBag.get("JavaTrustStorePath"),
            cfgBag.get("JavaTrustStoreType"),
            cfgBag.get("JavaTrustStoreProvider"),
            cfgBag.get("JavaTrustStorePassword")
        );
    }

    /**
     * Never throws on store loading: a failure is logged and replaced by
     * UnavailableTrustManager.INSTANCE. The logger is fetched first, so it is ready for that path.
     */
    public static TrustManagerProvider fromContext(ConnectionContext connCtx) {
        Logger logger = connCtx.getLogger();
        String usePlatformValidatorStr = connCtx.getSetting("UsePlatformSSLValidator");
        boolean usePlatformValidator =
            StringUtils.toBoolean(usePlatformValidatorStr, false);
        if (!usePlatformValidator) {
            return DefaultTrustManager.INSTANCE;
        }

        // The four store settings are read only after the flag is found to be true.
        String storePath = connCtx.getSetting("JavaTrustStorePath");
        String storeType = connCtx.getSetting("JavaTrustStoreType");
        String storeProvider = connCtx.getSetting("JavaTrustStoreProvider");
        String storePass = connCtx.getSetting("JavaTrustStorePassword");
        try {
            return fromKeyStore(
                storePath,
                storeType,
                storeProvider,
                storePass
            );
        } catch (Exception xex) {
            // reportInitError handles a null logger, so the fallback is returned either way.
            reportInitError(logger, xex);
            return UnavailableTrustManager.INSTANCE;
        }
    }

    /**
     * Loads a KeyStore only when both the path and the type are non-empty. Otherwise keyStore
     * stays null and the KeyStoreTrustManager is built around null. The provider is optional, and
     * an empty password becomes null. Errors from KeyStore.getInstance, opening the file or
     * loading it all propagate.
     */
    public static TrustManagerProvider fromKeyStore(
            String storePath,
            String storeType,
            String storeProvider,
            String storePass)
            throws Exception {
        KeyStore keyStore = null;
        if (!StringUtils.isEmpty(storePath) && !StringUtils.isEmpty(storeType)) {
            if (StringUtils.isEmpty(storeProvider)) {
                // With no provider named, KeyStore.getInstance picks the first registered provider
                // that supports the type.
                keyStore = KeyStore.getInstance(storeType);
            } else {
                keyStore = KeyStore.getInstance(storeType, storeProvider);
            }

            // An empty password is passed to KeyStore.load as null rather than as an empty char
            // array.
            char[] storePassword = StringUtils.isEmpty(storePass) ? null : storePass.toCharArray();
            FileInputStream is = new FileInputStream(storePath);
            // The finally block closes the stream even when load throws, and the load exception
            // still propagates.
            try {
                keyStore.load(is, storePassword);
            } finally {
                is.close();
            }
        }

        return new KeyStoreTrustManager(keyStore);
    }
}
