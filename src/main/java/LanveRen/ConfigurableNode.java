/*
 * Builds a FieldResponse's outputFields from its fields, index for index, first expanding each
 * field's text through ReferenceResolver and then ciphering it with the password. Each step runs
 * only when its setting asks for it. The settings are read when process runs. Each expanded value
 * is added to one map, and the expand calls for the fields that follow receive that map.
 */
package LanveRen;

import java.util.Hashtable;

class ConfigurableNode implements FieldProcessor {
    private int depth = 0;
    private boolean expandAll = false;
    private String password = null;

    public ConfigurableNode() {}

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void process(FieldResponse response) throws Exception {
        // Expansion needs a positive depth or expandAll, so a depth of zero or less does not
        // trigger it on its own.
        boolean doDepth = ((depth > 0) || expandAll);
        boolean doPwd = !StringUtils.isEmpty(password);
        // With nothing to do, outputFields is the fields array itself.
        if (!doDepth && !doPwd) {
            response.outputFields = response.fields;
            return;
        }

        int fieldCount = response.fields.length;
        response.outputFields = new FieldInfo[fieldCount];

        // encoder
        PasswordCipher cipher = null;

        // resolved references map
        Hashtable refs = null;

        // keep needed resources local but lazy loaded
        SqlRequest request = null;
        for (int i = 0; i < fieldCount; i++) {
            // When an alias is non-null, it is processed in place of the value.
            FieldInfo fieldInfo = response.fields[i];

            // get aliased response field
            String val = fieldInfo.getAlias() == null
                        ? fieldInfo.getValue()
                        : fieldInfo.getAlias();

            // The map and request are made on the first field and reused for the rest.
            if (doDepth) {
                if (refs == null)
                    refs = new Hashtable();

                if (request == null)
                    request = new SqlRequest("");

                // expand the value using the references resolved so far
                val = ReferenceResolver.expand(refs, request, val, depth, expandAll);

                // now store it as a resolved reference
                refs.put(request.getPath() + "[" + StringUtils.toKey(val) + "]", val);
            }

            if (doPwd) {
                if (cipher == null)
                    cipher = new PasswordCipher(password);

                val = cipher.apply(val);
            }

            // The new field gets both the original value and the processed text.
            response.outputFields[i] =
                FieldFactory.create(
                    fieldInfo.getName(),
                    fieldInfo.getType(),
                    fieldInfo.getSize(),
                    fieldInfo.getValue(),
                    val,
                    fieldInfo);
        }
    }
}
