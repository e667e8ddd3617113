/*
 * Per-request state shared by every ServiceClassMeta of one call: the metas in arrival order, the
 * transaction attribute, the forward view, and the user, context, connector and DAO that
 * ServiceLocator creates lazily. ServiceLocator reads these when it builds handler arguments and
 * calls clear at the end of the request.
 */
package wsa.services;

import dao.DAO;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

import wsa.connector.Connector;
import wsa.context.MessageContext;
import wsa.model.WSOperation;
import wsa.security.User;

public class ServiceMeta
{
	private boolean isTransation;
	private String txAttribute;
	private List<ServiceClassMeta> classMetas;
	private String forwardView;
	private DAO dao;
	private User user;
	private MessageContext messageContext;
	private Connector connector;
	private ServiceContext serviceContext;

	public DAO getDao()
	{
		return dao;
	}

	public void setDao(DAO dao)
	{
		this.dao = dao;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public MessageContext getMessageContext()
	{
		return messageContext;
	}

	public void setMessageContext(MessageContext messageContext)
	{
		this.messageContext = messageContext;
	}

	public Connector getConnector()
	{
		return connector;
	}

	public void setConnector(Connector connector)
	{
		this.connector = connector;
	}

	public ServiceContext getServiceContext()
	{
		return serviceContext;
	}

	/**
	 * Ignored when a forward view is set; otherwise the value goes into a ServiceContext created
	 * on first use, replacing any earlier value.
	 */
	public void setReturnObject(Object returnObject)
	{
		if (this.forwardView != null)
		{
			return;
		}
		if (this.serviceContext == null)
		{
			this.serviceContext = new ServiceContext();
		}
		this.serviceContext.setContextObject(returnObject);
	}

	public List<ServiceClassMeta> getClassMetas()
	{
		return classMetas;
	}

	/**
	 * A non-empty forward view on the added operation replaces any earlier one, so the last such
	 * meta wins.
	 */
	public void addServiceClassMeta(ServiceClassMeta scm)
	{
		WSOperation wso = scm.getOperation();
		if (wso != null)
		{
			String forward_view = wso.getForwardView();
			if (!StringUtils.isEmpty(forward_view))
			{
				this.forwardView = forward_view;
			}
		}

		if (classMetas == null)
		{
			classMetas = new ArrayList<ServiceClassMeta>();
		}
		classMetas.add(scm);
	}

	public boolean isTransation()
	{
		return isTransation;
	}

	public String getTxAttribute()
	{
		return txAttribute;
	}

	/**
	 * Null or blank values are ignored, and isTransation, once true, is never reset, not even by
	 * clear.
	 */
	public void setTxAttribute(String txAttribute)
	{
		if (txAttribute != null && txAttribute.trim().length() > 0)
		{
			this.isTransation = true;
			this.txAttribute = txAttribute;
		}
	}

	public String getForwardView()
	{
		return forwardView;
	}

	/**
	 * Releases the metas, resources and contexts but keeps the transaction attribute, flag and
	 * forward view.
	 */
	public void clear()
	{
		if (classMetas != null)
		{
			classMetas.clear();
			classMetas = null;
		}
		if (dao != null)
		{
			this.dao = null;
		}
		connector = null;
		if(messageContext !=null)
		{
			messageContext.clear();
			messageContext =null;
		}
		
		if(serviceContext !=null)
		{
			serviceContext.clear();
			serviceContext =null;
		}
		user = null;
		
	}
}
