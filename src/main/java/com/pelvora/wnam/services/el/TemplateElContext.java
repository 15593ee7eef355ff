package com.pelvora.wnam.services.el;

import java.beans.FeatureDescriptor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

/**
 * EL context in which portal page templates are filled. Top-level identifiers live in a map: a
 * write (setValue on "${name}") stores the value, a read gives it back, and a name never set reads
 * as null, which a template renders as "". Functions are not supported.
 */
public class TemplateElContext extends ELContext {

  private final VariableMapper variableMapper = new Variables();
  private final ELResolver resolver = new TemplateResolver();

  @Override
  public ELResolver getELResolver() {
    return resolver;
  }

  @Override
  public FunctionMapper getFunctionMapper() {
    return null;
  }

  @Override
  public VariableMapper getVariableMapper() {
    return variableMapper;
  }

  private static class Variables extends VariableMapper {

    private final Map<String, ValueExpression> map = new HashMap<>();

    @Override
    public ValueExpression resolveVariable(String variable) {
      return map.get(variable);
    }

    @Override
    public ValueExpression setVariable(String variable, ValueExpression expression) {
      return map.put(variable, expression);
    }
  }

  /**
   * Resolves only top-level identifiers (base null) against the value map.
   */
  private static class TemplateResolver extends ELResolver {

    private final Map<Object, Object> values = new HashMap<>();

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
      if (base == null) {
        context.setPropertyResolved(true);
        return values.get(property);
      }
      return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
      if (base == null) {
        context.setPropertyResolved(true);
        return Object.class;
      }
      return null;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
      if (base == null) {
        context.setPropertyResolved(true);
        values.put(property, value);
      }
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
      if (base == null) {
        context.setPropertyResolved(true);
      }
      return false;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
      return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
      return base == null ? String.class : null;
    }
  }
}
