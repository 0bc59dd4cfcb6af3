package com.eldaren.email;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * The static state of the app's classes (its package: target/classes, the stand-ins aside) as a new
 * process has it: for StartApp's restart step. A class the old process never initialised is left
 * as it is. In one that it did, each static field is put back to what the class initialiser gives
 * it, read from the class file: the default value where the initialiser doesn't set it, the
 * constant or the new object (made with its no-argument constructor) where it sets it to one.
 * A field that the initialiser sets in another way (computed, also by a condition such as
 * CloudRequest's CLOUD_HOST, or filled after it is made, such as a table of constants or an
 * enum's values) is left as it is. A class whose initialiser starts a
 * thread or calls its own methods (registers entries) is left whole, its thread serving on; so
 * are the statics of the libraries outside the app's package.
 */
final class ProcessStatics {
    private ProcessStatics() {
    }

    /** Resets the initialised classes' statics. */
    static void reset(ClassLoader loader) throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Path root = Paths.get("target/classes");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(f -> f.toString().endsWith(".class") && !f.startsWith(root.resolve("standin"))).collect(java.util.stream.Collectors.toList());
        }
        for (Path file : files) {
            String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            Class<?> c;
            Field[] fields;
            try {
                c = Class.forName(name, false, loader);
                if (unsafe.shouldBeInitialized(c)) {
                    continue;
                }
                fields = c.getDeclaredFields();
            } catch (Throwable e) {
                continue;
            }
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            MethodNode clinit = node.methods.stream().filter(m -> m.name.equals("<clinit>")).findFirst().orElse(null);
            if (acts(node, clinit)) {
                continue;
            }
            for (Field f : fields) {
                if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                Object fresh = initial(node, clinit, f, loader);
                if (fresh == KEEP) {
                    continue;
                }
                Object base = unsafe.staticFieldBase(f);
                long offset = unsafe.staticFieldOffset(f);
                Class<?> t = f.getType();
                Number n = fresh instanceof Number ? (Number) fresh : 0;
                if (t == boolean.class) {
                    unsafe.putBooleanVolatile(base, offset, n.intValue() != 0);
                } else if (t == byte.class) {
                    unsafe.putByteVolatile(base, offset, n.byteValue());
                } else if (t == short.class) {
                    unsafe.putShortVolatile(base, offset, n.shortValue());
                } else if (t == char.class) {
                    unsafe.putCharVolatile(base, offset, (char) n.intValue());
                } else if (t == int.class) {
                    unsafe.putIntVolatile(base, offset, n.intValue());
                } else if (t == long.class) {
                    unsafe.putLongVolatile(base, offset, n.longValue());
                } else if (t == float.class) {
                    unsafe.putFloatVolatile(base, offset, n.floatValue());
                } else if (t == double.class) {
                    unsafe.putDoubleVolatile(base, offset, n.doubleValue());
                } else {
                    unsafe.putObjectVolatile(base, offset, fresh);
                }
            }
        }
    }

    private static final Object KEEP = new Object();

    /** What the class initialiser gives the field, or KEEP where it is neither a default, a constant nor a new object. */
    private static Object initial(ClassNode node, MethodNode clinit, Field f, ClassLoader loader) {
        FieldInsnNode put = null;
        for (AbstractInsnNode insn = clinit != null ? clinit.instructions.getFirst() : null; insn != null; insn = insn.getNext()) {
            if (insn instanceof FieldInsnNode && ((FieldInsnNode) insn).owner.equals(node.name) && ((FieldInsnNode) insn).name.equals(f.getName())) {
                if (put != null || insn.getOpcode() == Opcodes.GETSTATIC) {
                    // set more than once, or used by the initialiser after it is set (filled)
                    return KEEP;
                }
                put = (FieldInsnNode) insn;
            }
        }
        if (put == null) {
            // a constant of the class file (Robolectric's instrumented classes lose their final),
            // or the default value
            org.objectweb.asm.tree.FieldNode declared = node.fields.stream().filter(d -> d.name.equals(f.getName())).findFirst().orElse(null);
            return declared != null && declared.value != null ? declared.value
                    : declared != null && (declared.access & Opcodes.ACC_FINAL) != 0 ? KEEP : null;
        }
        if (put.getPrevious() instanceof org.objectweb.asm.tree.LabelNode) {
            // set where branches join (c ? a : b): computed
            return KEEP;
        }
        AbstractInsnNode value = real(put.getPrevious());
        int op = value.getOpcode();
        if (op == Opcodes.ACONST_NULL) {
            return null;
        }
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
            return op - Opcodes.ICONST_0;
        }
        if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) {
            return (long) (op - Opcodes.LCONST_0);
        }
        if (op >= Opcodes.FCONST_0 && op <= Opcodes.FCONST_2) {
            return (float) (op - Opcodes.FCONST_0);
        }
        if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) {
            return (double) (op - Opcodes.DCONST_0);
        }
        if (value instanceof IntInsnNode && op != Opcodes.NEWARRAY) {
            return ((IntInsnNode) value).operand;
        }
        if (value instanceof LdcInsnNode && !(((LdcInsnNode) value).cst instanceof org.objectweb.asm.Type)) {
            return ((LdcInsnNode) value).cst;
        }
        AbstractInsnNode dup = value instanceof MethodInsnNode ? real(value.getPrevious()) : null;
        AbstractInsnNode made = dup != null && dup.getOpcode() == Opcodes.DUP ? real(dup.getPrevious()) : null;
        if (op == Opcodes.INVOKESPECIAL && ((MethodInsnNode) value).name.equals("<init>") && ((MethodInsnNode) value).desc.equals("()V")
                && made instanceof TypeInsnNode && made.getOpcode() == Opcodes.NEW) {
            try {
                java.lang.reflect.Constructor<?> constructor = Class.forName(((TypeInsnNode) made).desc.replace('/', '.'), true, loader).getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return KEEP;
            }
        }
        return KEEP;
    }

    /**
     * True when the class initialiser does more than set the class's fields: it starts a thread or
     * calls the class's own methods (registers entries). Such a class keeps its whole state, the
     * thread it started serving on.
     */
    private static boolean acts(ClassNode node, MethodNode clinit) {
        for (AbstractInsnNode insn = clinit != null ? clinit.instructions.getFirst() : null; insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode && (((MethodInsnNode) insn).name.equals("start")
                    || ((MethodInsnNode) insn).owner.equals(node.name) && !((MethodInsnNode) insn).name.startsWith("<"))) {
                return true;
            }
        }
        return false;
    }

    /** The instruction itself, or the one before it where it is a label, line number or frame. */
    private static AbstractInsnNode real(AbstractInsnNode insn) {
        while (insn != null && insn.getOpcode() < 0) {
            insn = insn.getPrevious();
        }
        return insn;
    }
}
