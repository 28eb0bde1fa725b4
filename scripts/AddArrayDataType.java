// Build step of stubs/netcdf/nj4: netcdf-java 5 arrays tell their data type (Array.getDataType()),
// which netcdf-java 4.3.22's ucar.ma2.Array lacks; this adds that method to the class file, as
// DataType.getType(getElementType()).
// Run as a single-file program: java -cp <asm> AddArrayDataType.java path/to/ucar/ma2/Array.class
import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class AddArrayDataType {
	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[0]);
		ClassReader reader = new ClassReader(Files.readAllBytes(file));
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(writer, 0);
		MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, "getDataType", "()Lucar/ma2/DataType;", null, null);
		method.visitCode();
		method.visitVarInsn(Opcodes.ALOAD, 0);
		method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "ucar/ma2/Array", "getElementType", "()Ljava/lang/Class;", false);
		method.visitMethodInsn(Opcodes.INVOKESTATIC, "ucar/ma2/DataType", "getType", "(Ljava/lang/Class;)Lucar/ma2/DataType;", false);
		method.visitInsn(Opcodes.ARETURN);
		method.visitMaxs(0, 0);
		method.visitEnd();
		Files.write(file, writer.toByteArray());
	}
}
