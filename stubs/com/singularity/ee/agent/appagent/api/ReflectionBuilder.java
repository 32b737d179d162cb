/*
 * One object serves as both builder and reflector, so every builder call appends to the same
 * operation list that execute walks. Members are looked up among those declared on the class, and
 * on its super classes only with searchSuper. Any failure along the chain is wrapped in
 * ReflectorException.
 */
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the AppDynamics Java agent: its reflection builder, which is also the reflector it
 * builds. Operations chain, each working on the result of the one before; execute hands params[i]
 * to operation i.
 */
public class ReflectionBuilder implements IReflectionBuilder, IReflector {

	private static final int LOAD_CLASS = 0, STATIC_METHOD = 1, INSTANCE_METHOD = 2, FIELD = 3;

	private final List<Object[]> operations = new ArrayList<Object[]>();

	private IReflectionBuilder add(int kind, String name, boolean searchSuper, String[] types) {
		operations.add(new Object[] {kind, name, searchSuper, types});
		return this;
	}

	public IReflectionBuilder loadClass(String className) {
		return add(LOAD_CLASS, className, false, null);
	}

	public IReflectionBuilder invokeStaticMethod(String name, boolean searchSuper, String... types) {
		return add(STATIC_METHOD, name, searchSuper, types);
	}

	public IReflectionBuilder invokeInstanceMethod(String name, boolean searchSuper, String... types) {
		return add(INSTANCE_METHOD, name, searchSuper, types);
	}

	public IReflectionBuilder accessFieldValue(String name, boolean searchSuper) {
		return add(FIELD, name, searchSuper, null);
	}

	public IReflectionBuilder createObject(String className, String... types) {
		throw new UnsupportedOperationException();
	}

	public IReflector build() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public <E> E execute(ClassLoader loader, Object target, Object[]... params) throws ReflectorException {
		try {
			Object current = target;
			for (int i = 0; i < operations.size(); i++) {
				int kind = (Integer) operations.get(i)[0];
				String name = (String) operations.get(i)[1];
				boolean searchSuper = (Boolean) operations.get(i)[2];
				String[] typeNames = (String[]) operations.get(i)[3];
				Object[] args = i < params.length && params[i] != null ? params[i] : new Object[0];
				if (kind == LOAD_CLASS) {
					current = Class.forName(name, true, loader);
				} else if (kind == FIELD) {
					current = ((Field) find(current.getClass(), name, null, searchSuper)).get(current);
				} else {
					Class<?>[] types = new Class<?>[typeNames.length];
					for (int t = 0; t < types.length; t++) {
						types[t] = Class.forName(typeNames[t], false, loader);
					}
					boolean isStatic = kind == STATIC_METHOD;
					Method method = (Method) find(isStatic ? (Class<?>) current : current.getClass(), name, types,
							searchSuper);
					current = method.invoke(isStatic ? null : current, args);
				}
			}
			return (E) current;
		} catch (Exception e) {
			throw new ReflectorException(e);
		}
	}

	// The field (types null) or method declared on type, or with searchSuper on a super class.
	private static AccessibleObject find(Class<?> type, String name, Class<?>[] types, boolean searchSuper)
			throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = searchSuper ? c.getSuperclass() : null) {
			try {
				AccessibleObject member = types == null ? c.getDeclaredField(name) : c.getDeclaredMethod(name, types);
				member.setAccessible(true);
				return member;
			} catch (NoSuchFieldException | NoSuchMethodException e) {
				// look on in the super class
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	public <E> E execute(ClassLoader loader, Object target, OperationParams params) {
		throw new UnsupportedOperationException();
	}

}
