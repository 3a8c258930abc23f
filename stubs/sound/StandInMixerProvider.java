/*
 * Stand-in for this machine's capture devices, which it has none of: a Java Sound mixer provider
 * (registered in META-INF/services, on the class path that stubs/run.sh gives the program) offering
 * two mixers with a capture line, so that the microphone picker lists them. The mixers answer only
 * what Java Sound and the program ask of them: their info and their capture lines. The sound itself
 * comes from the audio capture stand-in (stubs/native/audiocapture.c).
 */
import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMixerProvider extends MixerProvider {
    private static final class Info extends Mixer.Info {
        Info(String name) {
            super(name, "stand-in", "A stand-in capture device", "1.0");
        }
    }

    private static final Mixer.Info[] MIXERS = {new Info("Stand-in microphone 1"), new Info("Stand-in microphone 2")};
    private static final Line.Info CAPTURE_LINE =
            new DataLine.Info(TargetDataLine.class, new AudioFormat(48000f, 16, 2, true, false));

    @Override
    public Mixer.Info[] getMixerInfo() {
        return MIXERS.clone();
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!isMixerSupported(info)) throw new IllegalArgumentException("not a stand-in mixer: " + info);
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "getMixerInfo" -> info;
                    case "getTargetLineInfo" -> Arrays.stream(new Line.Info[] {CAPTURE_LINE})
                            .filter(line -> args == null || ((Line.Info) args[0]).matches(line)).toArray(Line.Info[]::new);
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> info.toString();
                    // Every other Mixer method throws here, unlike a Java Sound mixer, which for
                    // instance gives an empty array from getSourceLineInfo.
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
