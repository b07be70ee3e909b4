/*
 * Supplies one Java Sound mixer through a MixerProvider; its only line is a proxied SourceDataLine
 * that discards the bytes written but sleeps for their playing time, so frame positions advance
 * with the clock. Mixer methods that are not handled return empty defaults from empty().
 */
package stubs.audio;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a Java Sound mixer whose output lines
 * play in silence. A line takes the bytes written to it at the pace of its format, as a real one
 * does, so the MIDI synthesizer that plays through it keeps time; nothing is heard.
 */
public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "A sound card that plays nothing", "1") {
    };
    static final Line.Info LINE = new Line.Info(SourceDataLine.class);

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
                            return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
                        } else if (name.equals("getLine")) {
                            return new SilentLine().line;
                        } else if (name.equals("getSourceLineInfo")) {
                            return new Line.Info[] {LINE};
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

    /** An output line that counts the frames written to it against the clock. */
    static class SilentLine implements InvocationHandler {
        final SourceDataLine line = (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(),
                new Class[] {SourceDataLine.class}, this);
        final Vector listeners = new Vector();
        AudioFormat format;
        int bufferSize;
        long frames;
        boolean running;

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (name.equals("write")) {
                int length = ((Integer) args[2]).intValue();
                long written = length / format.getFrameSize();
                synchronized (this) {
                    frames += written;
                }
                Thread.sleep(written * 1000 / (long) format.getFrameRate());
                return Integer.valueOf(length);
            }
            synchronized (this) {
                if (name.equals("open")) {
                    // the synthesizer opens its line with a format and a buffer size
                    format = (AudioFormat) args[0];
                    bufferSize = ((Integer) args[1]).intValue();
                    send(LineEvent.Type.OPEN);
                } else if (name.equals("close")) {
                    format = null;
                    running = false;
                    send(LineEvent.Type.CLOSE);
                } else if (name.equals("start") || name.equals("stop")) {
                    running = name.equals("start");
                    send(running ? LineEvent.Type.START : LineEvent.Type.STOP);
                } else if (name.equals("addLineListener")) {
                    listeners.addElement(args[0]);
                } else if (name.equals("removeLineListener")) {
                    listeners.removeElement(args[0]);
                } else if (name.equals("getBufferSize") || name.equals("available")) {
                    return Integer.valueOf(bufferSize);
                } else if (name.equals("getFramePosition")) {
                    return Integer.valueOf((int) frames);
                } else if (name.equals("getLongFramePosition")) {
                    return Long.valueOf(frames);
                } else if (name.equals("getMicrosecondPosition")) {
                    return Long.valueOf(frames * 1000000L / (long) format.getFrameRate());
                } else if (name.equals("isRunning") || name.equals("isActive")) {
                    return Boolean.valueOf(running);
                } else if (name.equals("isOpen")) {
                    return Boolean.valueOf(format != null);
                } else if (name.equals("getFormat")) {
                    return format;
                } else if (name.equals("getLineInfo")) {
                    return LINE;
                } else {
                    return empty(method.getReturnType());
                }
                return null;
            }
        }

        void send(LineEvent.Type type) {
            for (int i = 0; i < listeners.size(); i++) {
                ((LineListener) listeners.elementAt(i)).update(new LineEvent(line, type, frames));
            }
        }
    }
}
