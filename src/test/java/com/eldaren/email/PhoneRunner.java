package com.eldaren.email;

import java.net.URL;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the phone's wall clock: the app's own classes read the time of day
 * (System.currentTimeMillis(), new Date(), Calendar.getInstance()) from {@link Clock}, which the
 * start command's wait step moves on with the looper's clock, as time passes on a phone. The servers
 * around the app (GreenMail and the stand-ins) read it too, as a phone's clock and its servers'
 * agree. Nothing else of these classes changes; the tests' own classes and the other libraries keep
 * the JVM's clock.
 */
public class PhoneRunner extends RobolectricTestRunner {
    private static final String APP = "com.eldaren.email.";
    /** The servers around the app: GreenMail and the stand-ins (stubs/standin). */
    private static final String[] SERVERS = {"com.icegreen.greenmail.", "standin."};
    private static final String CLOCK = "com/eldaren/email/PhoneRunner$Clock";

    public PhoneRunner(Class<?> test) throws InitializationError {
        super(test, defaultInjector().bind(ClassInstrumentor.class, new ClockInstrumentor()).build());
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // the app's and the servers' classes go through the instrumentor, which only turns their clock reads to the phone's
        InstrumentationConfiguration.Builder config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).addInstrumentedPackage(APP);
        for (String server : SERVERS) {
            config.addInstrumentedPackage(server);
        }
        return config.build();
    }

    /** The phone's wall clock: the JVM's, plus the time that the start command's waits let pass beyond it. */
    public static final class Clock {
        private static volatile long ahead;
        /** Whether the app reads this clock (it runs under PhoneRunner): only then does it move on. */
        private static volatile boolean read;

        private Clock() {
        }

        /** The app's reads. */
        public static long currentTimeMillis() {
            read = true;
            return now();
        }

        public static long now() {
            return System.currentTimeMillis() + ahead;
        }

        /** Moves the wall clock on to at least TIME (never back), where the app reads it. */
        public static synchronized void advanceTo(long time) {
            ahead = read ? Math.max(ahead, time - System.currentTimeMillis()) : ahead;
        }
    }

    /** Android's classes are instrumented as Robolectric does; the app's and the servers' get the phone's clock. */
    static class ClockInstrumentor extends ClassInstrumentor {
        @Override
        public byte[] instrument(ClassDetails details, InstrumentationConfiguration config, ClassNodeProvider nodes) {
            if (!details.getName().startsWith(APP) && java.util.Arrays.stream(SERVERS).noneMatch(details.getName()::startsWith)) {
                return super.instrument(details, config, nodes);
            }
            URL file = PhoneRunner.class.getClassLoader().getResource(details.getName().replace('.', '/') + ".class");
            if (file == null || file.toString().contains("/test-classes/")) {
                return details.getClassBytes();
            }
            ClassReader reader = new ClassReader(details.getClassBytes());
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean itf) {
                            if (opcode == Opcodes.INVOKESTATIC && owner.equals("java/lang/System") && method.equals("currentTimeMillis")) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, CLOCK, "currentTimeMillis", "()J", false);
                            } else if (opcode == Opcodes.INVOKESPECIAL && owner.equals("java/util/Date") && method.equals("<init>") && desc.equals("()V")) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, CLOCK, "currentTimeMillis", "()J", false);
                                super.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, method, "(J)V", false);
                            } else {
                                super.visitMethodInsn(opcode, owner, method, desc, itf);
                                if (opcode == Opcodes.INVOKESTATIC && owner.equals("java/util/Calendar") && method.equals("getInstance")) {
                                    super.visitInsn(Opcodes.DUP);
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, CLOCK, "currentTimeMillis", "()J", false);
                                    super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Calendar", "setTimeInMillis", "(J)V", false);
                                }
                            }
                        }
                    };
                }
            }, 0);
            return writer.toByteArray();
        }
    }
}
