/*
 * Base command that keeps parameters in a map along with a name and a data source name. execute
 * hands straight to the subclass's doExecute and does not call validate, so callers must call
 * validate first.
 */
package com.melsanex.common.command;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ErrorMessages;
import com.melsanex.common.MWException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCommand implements Command
{
    @Override
    public Object execute() throws MWException { return doExecute(); }
    protected abstract Object doExecute() throws MWException;

    @Override
    public String getDataSource() { return dataSource; }
    @Override
    public void setDataSource(String source) { dataSource = source; }

    /**
     * A null required list means nothing is required. A key mapped to null counts as missing, and
     * the first missing key in array order is reported.
     */
    public void validate() throws MWException 
    {
        if (getRequiredParams() != null)
            for (String s : getRequiredParams())
                if (parameters.get(s) == null)
                    throw new MWException(ErrorMessages.PARAMETER_MISSING, getName(), s);
    }

    @Override
    public String getName() { return name; }
    @Override
    public void setName(String value) { name = value; }

    @Override
    public void setParameter(String key, Object value) { parameters.put(key, value); }
    public String getParameterString(String key) 
    { 
        Object o = parameters.get(key);
        if (o == null) return null;
        return CollectionUtil.stringify(o); 
    }
    @Override
    public String[] getRequiredParams() { return requiredParams; }

    private Map parameters = new HashMap();
    /**
     * It is private and has no setter here, so only an override of getRequiredParams can make
     * validate demand parameters.
     */
    private String[] requiredParams = null;
    private String name = "";
    private String dataSource = "jdbc/defaultDS";

}
