package stubs.audio;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a Java Sound mixer whose clips play in
 * silence. A clip keeps its own clock, so it reports its position and sends STOP when its frames
 * have run out, as a real clip does; nothing is heard.
 */
public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "A sound card that plays nothing", "1") {
    };
    static final Line.Info CLIP = new Line.Info(Clip.class);
    static final Timer CLOCK = new Timer("silent clips", true);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class},
                new InvocationHandler() {
                    public Object invoke(Object mixer, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getMixerInfo")) {
                            return INFO;
                        } else if (name.equals("isLineSupported")) {
                            return ((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class);
                        } else if (name.equals("getLine")) {
                            return new SilentClip().line;
                        } else if (name.equals("getSourceLineInfo")) {
                            return new Line.Info[] {CLIP};
                        }
                        return empty(method.getReturnType());
                    }
                });
    }

    static Object empty(Class type) {
        if (type.isArray()) {
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
        } else if (type == long.class) {
            return Long.valueOf(0);
        } else if (type == float.class) {
            return Float.valueOf(0);
        }
        return null;
    }

    /** A clip that counts its frames against the clock. */
    static class SilentClip implements InvocationHandler {
        final Clip line = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, this);
        final Vector listeners = new Vector();
        AudioFormat format;
        long frames;
        long position;
        long startedAt = -1;
        int loops;
        TimerTask end;

        public synchronized Object invoke(Object clip, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (name.equals("open")) {
                AudioInputStream in = (AudioInputStream) args[0];
                format = in.getFormat();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    data.write(buffer, 0, n);
                }
                frames = data.size() / Math.max(1, format.getFrameSize());
                send(LineEvent.Type.OPEN);
            } else if (name.equals("close")) {
                halt();
                send(LineEvent.Type.CLOSE);
            } else if (name.equals("start") || name.equals("loop")) {
                loops = name.equals("loop") ? ((Integer) args[0]).intValue() : 0;
                play();
            } else if (name.equals("stop")) {
                if (halt()) {
                    send(LineEvent.Type.STOP);
                }
            } else if (name.equals("addLineListener")) {
                listeners.addElement(args[0]);
            } else if (name.equals("removeLineListener")) {
                listeners.removeElement(args[0]);
            } else if (name.equals("getMicrosecondPosition")) {
                return Long.valueOf(now() * 1000000L / (long) format.getFrameRate());
            } else if (name.equals("setMicrosecondPosition")) {
                position = Math.min(frames, ((Long) args[0]).longValue() * (long) format.getFrameRate() / 1000000L);
            } else if (name.equals("getFrameLength")) {
                return Integer.valueOf((int) frames);
            } else if (name.equals("isRunning") || name.equals("isActive")) {
                return Boolean.valueOf(startedAt >= 0);
            } else if (name.equals("isOpen")) {
                return Boolean.valueOf(format != null);
            } else if (name.equals("getFormat")) {
                return format;
            } else if (name.equals("getLineInfo")) {
                return CLIP;
            } else if (name.equals("getControls")) {
                return new Control[0];
            } else {
                return empty(method.getReturnType());
            }
            return null;
        }

        long now() {
            long played = startedAt < 0 ? 0 : (System.currentTimeMillis() - startedAt) * (long) format.getFrameRate() / 1000;
            return Math.min(frames, position + played);
        }

        void play() {
            if (startedAt >= 0) {
                return;
            }
            startedAt = System.currentTimeMillis();
            send(LineEvent.Type.START);
            end = new TimerTask() {
                public void run() {
                    synchronized (SilentClip.this) {
                        position = 0;
                        startedAt = -1;
                        if (loops != 0) {
                            loops = loops == Clip.LOOP_CONTINUOUSLY ? loops : loops - 1;
                            play();
                        } else {
                            send(LineEvent.Type.STOP);
                        }
                    }
                }
            };
            CLOCK.schedule(end, (frames - position) * 1000 / (long) format.getFrameRate());
        }

        boolean halt() {
            if (startedAt < 0) {
                return false;
            }
            position = now();
            startedAt = -1;
            end.cancel();
            return true;
        }

        void send(LineEvent.Type type) {
            for (int i = 0; i < listeners.size(); i++) {
                ((LineListener) listeners.elementAt(i)).update(new LineEvent(line, type, now()));
            }
        }
    }
}
