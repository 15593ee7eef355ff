/*
 * Handles EL templates in two steps. parseTemplate evaluates a template with a resolver that
 * returns each top-level name as "${name}" text and records any value assigned to it. Inline
 * defaults such as "${name='Guest'}" are rewritten to "${name}" and collected into the caller's
 * parameter map. prepareTemplate then sets those parameters as EL variables and evaluates the
 * template to its final text.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.services.el.TemplateElContext;

import java.beans.FeatureDescriptor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TemplatePageService {

  private final Logger log = LoggerFactory.getLogger(getClass());
  private final ExpressionFactory exprFactory;

  public TemplatePageService() {
    this.exprFactory = ExpressionFactory.newInstance();
  }

  public String parseTemplate(String template, Map<String, String> parameters) {
    // A new factory is made for each call, so this local one is used instead of the field.
    ExpressionFactory exprFactory = ExpressionFactory.newInstance();
    ParseElContext elContext = new ParseElContext();
    // Creating the expression asks the context's variable mapper about each identifier. That is
    // how getVariables() learns the names used in the template.
    ValueExpression expr = exprFactory.createValueExpression(elContext, template, String.class);
    for (String var : elContext.getVariables()) {
      // Sets each found name to null through the resolver, so every name gets an entry in the
      // variable map even if the template never assigns it.
      exprFactory.createValueExpression(elContext, "${" + var + "}", String.class).setValue(elContext, null);
    }
    // Evaluation runs any assignments in the template, replacing the null entries with the
    // assigned text. The result itself is not used.
    expr.getValue(elContext);

    for (Object var : elContext.getVariableMap().keySet()) {
      String value1 = (String) elContext.getVariableMap().get(var);
      if (value1 != null) {
        String val = Pattern.quote(value1);
        // For "Hi ${name='Guest'}", name maps to "Guest". The regex turns "${name='Guest'}" into
        // "${name}" and puts name=Guest into parameters. The value is quoted so regex characters
        // in it match literally.
        template = template.replaceAll("[$,#]\\{ *" + var + " *= *[',\"]" + val + "[',\"] *}", "\\${" + var + "}");
        parameters.put((String) var, value1);
      } else {
        // Unassigned names default to "" but never overwrite a value the caller already supplied.
        if (!parameters.containsKey(var.toString())) {
          parameters.put((String) var, "");
        }
      }
    }
    return template;
  }

  public String prepareTemplate(String template, Map<String, String> parameters) {
    // Backslashes become the HTML entity before EL parsing, so EL does not treat them as escapes
    // and they still render as "\".
    template = template.replace("\\", "&#92;");
    TemplateElContext elContext = new TemplateElContext();
    for (Map.Entry<String, String> var : parameters.entrySet()) {
      // Each parameter is bound as an EL variable before the template is parsed, so "${key}" in
      // the template resolves to its value.
      exprFactory.createValueExpression(elContext, "${" + var.getKey() + "}", String.class).setValue(elContext, var.getValue());
    }
    ValueExpression expr = exprFactory.createValueExpression(elContext, template, String.class);
    return expr.getValue(elContext).toString();
  }

  /**
   * An EL context whose variable mapper and resolver are created on first use and then kept, so
   * names and values gathered during parsing and evaluation stay together.
   */
  private static class ParseElContext extends ELContext {

    private Variables variables;
    private ParseResolver resolver;

    public ParseElContext() {
      super();
    }

    static class Variables extends VariableMapper {

      Map<String, ValueExpression> map = new HashMap<>();

      @Override
      public ValueExpression resolveVariable(String variable) {
        // Records every name asked about and returns null, so that evaluation falls through to the
        // ParseResolver.
        if (!map.containsKey(variable)) {
          map.put(variable, null);
        }
        return map.get(variable);
      }

      @Override
      public ValueExpression setVariable(String variable, ValueExpression expression) {
        return map.put(variable, expression);
      }
    }

    @Override
    public FunctionMapper getFunctionMapper() {
      return null;
    }

    @Override
    public VariableMapper getVariableMapper() {
      if (variables == null) {
        variables = new Variables();
      }
      return variables;
    }

    @Override
    public ELResolver getELResolver() {
      if (resolver == null) {
        resolver = new ParseResolver();
      }
      return resolver;
    }

    public Set<String> getVariables() {
      // Depends on getVariableMapper() having been called first, which creating an expression
      // does.
      return variables.map.keySet();
    }

    public Map<Object, Object> getVariableMap() {
      return ((ParseResolver) getELResolver()).getMap();
    }
  }

  /**
   * Resolves only top-level names (base null), keeps all of them writable, and stores written
   * values in a map. Reads give back the placeholder text instead of a value.
   */
  private static class ParseResolver extends ELResolver {

    private final Map<Object, Object> map = new HashMap<>();

    public ParseResolver() {
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
      return isResolvable(base) ? String.class : null;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
      return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
      return resolve(context, base) ? String.class : null;
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
      if (resolve(context, base)) {
        return getProperty(property);
      }
      return null;
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
      return false;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
      if (resolve(context, base)) {
        map.put(property, value);
      }
    }

    public Object getProperty(Object property) {
      // Property "name" yields the text "${name}", so evaluating a template reproduces its
      // placeholders.
      return "${" + property + "}";
    }

    public Map<Object, Object> getMap() {
      return map;
    }

    private boolean isResolvable(Object base) {
      return (base == null);
    }

    private boolean resolve(ELContext context, Object base) {
      // Marks the lookup handled only for top-level names. Property access on an object is left
      // unresolved.
      context.setPropertyResolved(isResolvable(base));
      return context.isPropertyResolved();
    }
  }
}
