/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): an item property
 * source (IItemPropertySource) of one object seen as the Properties view's IPropertySource, with a
 * property descriptor and, where the value can be set, a cell editor per item property descriptor.
 */
package org.eclipse.emf.edit.ui.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

final class ItemPropertySource implements IPropertySource {

	private final Object object;
	private final IItemPropertySource source;

	ItemPropertySource(Object object, IItemPropertySource source) {
		this.object = object;
		this.source = source;
	}

	@Override
	public Object getEditableValue() {
		return source.getEditableValue(object);
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		List<IPropertyDescriptor> result = new ArrayList<>();
		List<IItemPropertyDescriptor> descriptors = source.getPropertyDescriptors(object);
		if (descriptors != null) {
			for (IItemPropertyDescriptor descriptor : descriptors) {
				result.add(new Descriptor(object, descriptor));
			}
		}
		return result.toArray(new IPropertyDescriptor[0]);
	}

	@Override
	public Object getPropertyValue(Object id) {
		IItemPropertyDescriptor descriptor = find(id);
		return descriptor == null ? null : descriptor.getPropertyValue(object);
	}

	@Override
	public boolean isPropertySet(Object id) {
		IItemPropertyDescriptor descriptor = find(id);
		return descriptor != null && descriptor.isPropertySet(object);
	}

	@Override
	public void resetPropertyValue(Object id) {
		IItemPropertyDescriptor descriptor = find(id);
		if (descriptor != null) {
			descriptor.resetPropertyValue(object);
		}
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		IItemPropertyDescriptor descriptor = find(id);
		if (descriptor != null) {
			descriptor.setPropertyValue(object, value);
		}
	}

	private IItemPropertyDescriptor find(Object id) {
		List<IItemPropertyDescriptor> descriptors = source.getPropertyDescriptors(object);
		if (descriptors != null) {
			for (IItemPropertyDescriptor descriptor : descriptors) {
				if (id != null && id.equals(descriptor.getId(object))) {
					return descriptor;
				}
			}
		}
		return source.getPropertyDescriptor(object, id);
	}

	/** Values shown in the sheet may still be wrapped in an item property source; this unwraps them. */
	private static Object unwrap(Object value) {
		return value instanceof IItemPropertySource ? ((IItemPropertySource) value).getEditableValue(value) : value;
	}

	private static String text(IItemLabelProvider labelProvider, Object value) {
		String text = labelProvider != null ? labelProvider.getText(value) : value == null ? "" : String.valueOf(value); //$NON-NLS-1$
		return text == null ? "" : text; //$NON-NLS-1$
	}

	private static final class Descriptor implements IPropertyDescriptor {

		private final Object object;
		private final IItemPropertyDescriptor descriptor;

		Descriptor(Object object, IItemPropertyDescriptor descriptor) {
			this.object = object;
			this.descriptor = descriptor;
		}

		/**
		 * A combo for properties with a choice of values (and booleans), a text field for single
		 * data-typed attributes; read-only (null) otherwise.
		 */
		@Override
		public CellEditor createPropertyEditor(Composite parent) {
			// A property that can't be set, or that holds many values, gets no cell editor here,
			// so it can't be edited in the sheet. EMF's own PropertyDescriptor handles many-valued
			// properties differently: it gives them a dialog cell editor that opens a
			// FeatureEditorDialog to edit the list.
			if (!descriptor.canSetProperty(object) || descriptor.isMany(object)) {
				return null;
			}
			IItemLabelProvider labelProvider = descriptor.getLabelProvider(object);
			Collection<?> choices = descriptor.getChoiceOfValues(object);
			if (choices != null) {
				List<Object> values = new ArrayList<>(choices);
				if (descriptor.isSortChoices(object)) {
					values.sort(Comparator.comparing(v -> text(labelProvider, v)));
				}
				return new ChoiceCellEditor(parent, values, labelProvider);
			}
			Object feature = descriptor.getFeature(object);
			if (feature instanceof EAttribute) {
				EDataType type = ((EAttribute) feature).getEAttributeType();
				Class<?> instanceClass = type.getInstanceClass();
				if (instanceClass == boolean.class || instanceClass == Boolean.class) {
					return new ChoiceCellEditor(parent, List.of(Boolean.TRUE, Boolean.FALSE), null);
				}
				return new DataTypeCellEditor(parent, type, descriptor.isMultiLine(object));
			}
			return null;
		}

		@Override
		public String getCategory() {
			return descriptor.getCategory(object);
		}

		@Override
		public String getDescription() {
			return descriptor.getDescription(object);
		}

		@Override
		public String getDisplayName() {
			return descriptor.getDisplayName(object);
		}

		@Override
		public String[] getFilterFlags() {
			return descriptor.getFilterFlags(object);
		}

		@Override
		public Object getHelpContextIds() {
			return descriptor.getHelpContextIds(object);
		}

		@Override
		public Object getId() {
			return descriptor.getId(object);
		}

		@Override
		public ILabelProvider getLabelProvider() {
			IItemLabelProvider labelProvider = descriptor.getLabelProvider(object);
			return new LabelProvider() {
				@Override
				public String getText(Object element) {
					return text(labelProvider, element);
				}

				@Override
				public Image getImage(Object element) {
					return labelProvider == null ? null : ItemImages.toImage(labelProvider.getImage(element));
				}
			};
		}

		@Override
		public boolean isCompatibleWith(IPropertyDescriptor other) {
			return other instanceof Descriptor
					&& descriptor.isCompatibleWith(object, ((Descriptor) other).object, ((Descriptor) other).descriptor);
		}
	}

	/** A read-only combo whose value is one of the given objects. */
	private static final class ChoiceCellEditor extends ComboBoxCellEditor {

		private final List<Object> values;

		ChoiceCellEditor(Composite parent, List<Object> values, IItemLabelProvider labelProvider) {
			super(parent, values.stream().map(v -> text(labelProvider, v)).toArray(String[]::new), SWT.READ_ONLY);
			this.values = values;
		}

		@Override
		protected Object doGetValue() {
			int index = (Integer) super.doGetValue();
			return index >= 0 && index < values.size() ? values.get(index) : null;
		}

		@Override
		protected void doSetValue(Object value) {
			super.doSetValue(values.indexOf(unwrap(value)));
		}
	}

	/** A text field whose value is the data type's value of the text. */
	private static final class DataTypeCellEditor extends TextCellEditor {

		private final EDataType type;

		DataTypeCellEditor(Composite parent, EDataType type, boolean multiLine) {
			super(parent, multiLine ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE);
			this.type = type;
			setValidator(value -> {
				try {
					EcoreUtil.createFromString(type, (String) value);
					return null;
				} catch (RuntimeException e) {
					return e.getMessage() != null ? e.getMessage() : "Not a valid " + type.getName(); //$NON-NLS-1$
				}
			});
		}

		@Override
		protected Object doGetValue() {
			try {
				return EcoreUtil.createFromString(type, (String) super.doGetValue());
			} catch (RuntimeException e) {
				return null;
			}
		}

		@Override
		protected void doSetValue(Object value) {
			Object raw = unwrap(value);
			String text;
			try {
				text = raw == null ? "" : raw instanceof String ? (String) raw : EcoreUtil.convertToString(type, raw); //$NON-NLS-1$
			} catch (RuntimeException e) {
				text = String.valueOf(raw);
			}
			super.doSetValue(text == null ? "" : text); //$NON-NLS-1$
		}
	}
}
