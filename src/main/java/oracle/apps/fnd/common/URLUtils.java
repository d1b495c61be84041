package oracle.apps.fnd.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;

/**
 *  Utilities for constructing application agent and on-line help URLs.
 * @see AppsContext
 */

public class URLUtils implements AOLCloneable {
      
  public static final String RCS_ID = "$Header: URLUtils.java 115.27 2002/10/10 23:04:20 asmith ship $"; 
  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.common");
  

  private AppsContext m_context;
  private ErrorStack m_errorStack;
  private ProfileStore m_profileStore;
  private EnvironmentStore m_environmentStore;

  /**
   * creates a new URLUtils object
   * @param context the AppsContext this object is associated with
   */
  public URLUtils(AppsContext context){
    m_context = context;
    m_errorStack = m_context.getErrorStack();
    m_profileStore = m_context.getProfileStore();
    m_environmentStore = m_context.getEnvStore();
  }
  
  /**
   * creates a new URLUtils object
   * @param context the AppsContext this object is associated with
   */
  protected URLUtils(AppsContext context, URLUtils util){
    m_context = context;
    m_errorStack = m_context.getErrorStack();
    m_profileStore = m_context.getProfileStore();
    m_environmentStore = m_context.getEnvStore();
  }

  /**
   * Given a product shortname and a 'tag' this function returns
   * the appropriate URL for the latest on-line documentation
   * @return a String objectin URL format
   */

  public String getURL(String p_module, String p_helpTarget){
      // Defaults to the full viewer and a TARGET link.
      return getURL(p_module, p_helpTarget, true, "TARGET");
  }

  /**
   * Given a product shortname and a 'tag' this function returns
   * the appropriate URL for the latest on-line documentation
   * @param p_module the module\product short code
   * @param p_helpTarget the 'tag' in the language specific documentation
   * @param p_fullUrl indicates whether or not to launch the full viewer or just the content panel
   * @param p_linkType indicates whether to launch to a TOC entry or a 'TARGET' entry
   * @return a URL in String format
   */
  public String getURL(String p_module, String p_helpTarget, boolean p_fullUrl, String p_linkType) {
        // Returns null when the APPS agents are missing or when any exception is thrown, including
        // for a null module or a null target.
        String requestUrl = null;
        try {
          String selectedTarget;
          // Only the first "#" is escaped, and only the full-viewer form uses the escaped target:
          // "topic#sec" becomes "topic%23sec".
          int position =  p_helpTarget.indexOf("#");
          if(position == -1){
            selectedTarget = p_helpTarget;
          }
          else{
              selectedTarget = new StringBuffer(p_helpTarget.substring(0, position)).append("%23").append(p_helpTarget.substring(position+1)).toString();
          }

          // determine the current link type
          if(p_linkType == null)
            p_linkType = "TARGET";

          // determine the agents used to build the URL
          String sAppsServletAgent = jspAgent();
          String sAppsWebAgent = plsqlAgent("APPS");
          String sHelpWebAgent = gfm_agent("APPS");

          // ensure we were able to properly determine agents
          if((sAppsWebAgent !=null) && (sHelpWebAgent != null)){

                 // determine if we have a localization code
                 String sLocalizationCode = m_profileStore.getProfile("HELP_LOCALIZATION_CODE");
                 // The code follows the language directly; for example, "US" and "XX" give
                 // "US@XX". With no profile there is no suffix.
                 if(sLocalizationCode != null) {
                    sLocalizationCode = new StringBuffer("@").append(sLocalizationCode).toString();
                 }
                 else{
                    sLocalizationCode = "";
                 }

                 // determine the correct link type
                 String sLinkType = "";

                 // A TARGET link puts "@" before the target; any other link type adds nothing.
                 if(p_linkType.equals("TARGET"))
                      sLinkType = "@";

                 // Product codes that share another product's documentation are mapped onto that
                 // product; for example, "sqlap" becomes "AP".
                 String sModule = p_module.toUpperCase();
                 if(sModule.equals("SQLGL") || sModule.equals("RG")){
                   sModule = "GL";
                 } else if(sModule.equals("DT") || sModule.equals("FF") || sModule.equals("PAY")) {
                   sModule = "PER";
                 } else if(sModule.equals("SQLAP")){
                   sModule = "AP";
                 } else if (sModule.equals("OFA")){
                   sModule = "FA";
                 } else if  (sModule.equals("CST")){
                   sModule = "BOM";
                 }

                 String sLanguage = m_context.getCurrLangCode();

                 if(sLanguage == null){
                     sLanguage = "US";
                 }

                 String sHelpTreeRoot = m_profileStore.getProfile("HELP_TREE_ROOT");

                String sHelpWebAgentTemp = m_profileStore.getProfile("HELP_WEB_AGENT");


                if(sHelpWebAgentTemp == null) {
                 sHelpWebAgentTemp = sAppsServletAgent + "jsp/fnd/fndhelp.jsp?dbc=" + m_environmentStore.getEnv("DBC_FILE_PATH");
                }
                else {
                   sHelpWebAgentTemp = m_profileStore.getProfile("HELP_WEB_AGENT");
                }


                if(p_fullUrl) {

                      // Parameters are joined with "&", so a HELP_WEB_AGENT value must already
                      // contain a "?". Example tail: "&lang=US&root=R&path=US/GL/@topic".
                      requestUrl = new StringBuffer(sHelpWebAgentTemp).append("&lang=")
                                        .append(sLanguage).append(sLocalizationCode)
                                        .append("&").append("root=").append(sHelpTreeRoot)
                                        .append("&").append("path=").append(sLanguage).append(sLocalizationCode)
                                        .append("/").append(sModule).append("/").append(sLinkType)
                                        .append(selectedTarget).toString();
                     }
                else {
                     // The content-only form goes through the PL/SQL agent and uses the target
                     // unescaped: the agent followed by "fndgfm/fnd_help.get/US/GL/@topic".
                     if(m_profileStore.getProfile("HELP_WEB_AGENT")== null){
                          sHelpWebAgentTemp = sHelpWebAgent;

                          requestUrl = new StringBuffer(sHelpWebAgentTemp)
                                     .append("fndgfm/fnd_help.get/")
                                     .append(sLanguage)
                                     .append(sLocalizationCode)
                                     .append("/")
                                     .append(sModule)
                                     .append("/")
                                     .append(sLinkType)
                                     .append(p_helpTarget).toString();
                        }
                      else {
                           // This recurses only one level, since the inner call asks for the full
                           // URL.
                           sHelpWebAgentTemp = getURL(p_module, p_helpTarget,true, p_linkType);
                           requestUrl = sHelpWebAgentTemp + "&mode=document";
                      }
               }
          }
        }catch(Exception exception){
          return null;
        }

        return requestUrl;
  }

  /**
   * Returns the web agent URL ending in exactly one slash, or null after adding a message to the
   * error stack.
   */
  public String plsqlAgent(String p_productCode){
        String agentURL = null;
        String productCode = p_productCode;
        if(productCode.toUpperCase().equals("HELP")){
            agentURL = m_profileStore.getProfile("HELP_WEB_AGENT");
        }
        if(agentURL == null || agentURL.equals("")){
              agentURL = m_profileStore.getProfile("APPS_WEB_AGENT");
        }
        // Only a null profile is refused; an empty value passes and becomes "/".
        if(agentURL == null){
              m_errorStack.addMessage("FND","PROFILES-CANNOT READ");
              m_errorStack.addToken("OPTION", new StringBuffer(productCode).append("_WEB_AGENT").toString());
              return null;
        }
        return trail_slash(agentURL);
  }

  public String jspAgent(){
        String agentURL = null;
        int beginParseIndex = -1;
        int endParseIndex = -1;
        String jspProductCode = "APPS_SERVLET";
        if(((agentURL = m_profileStore.getProfile(new StringBuffer(jspProductCode).append("_AGENT").toString())) == null)){
            m_errorStack.addMessage("FND","PROFILES-CANNOT READ");
            m_errorStack.addToken("OPTION", new StringBuffer(jspProductCode).append("_AGENT").toString());
            return null;
        }
        // After trail_slash there is always a "/" after the host for indexOf to find.
        agentURL = trail_slash(agentURL);
        String protocolSeparator = "//";
        String serverSeparator = "/";
        beginParseIndex = agentURL.indexOf(protocolSeparator) + protocolSeparator.length();
        endParseIndex = agentURL.indexOf(serverSeparator, beginParseIndex);
        if((beginParseIndex == endParseIndex) ||
        (beginParseIndex == protocolSeparator.length()) ||
        (endParseIndex <= protocolSeparator.length()) ||
        (beginParseIndex == -1 ) || (endParseIndex == -1))
        {
            m_errorStack.addMessage("FND","AF_WCFG_BAD_AGENT_URL_FORMAT");
            m_errorStack.addToken("URL", agentURL);
            m_errorStack.addToken("PROFILE", new StringBuffer(jspProductCode).append("_AGENT").toString());
            m_errorStack.addToken("FORMAT", "http://server[:port]/");
            return null;
        }
        return(new StringBuffer(trail_slash(agentURL.substring(0, endParseIndex))).append("OA_HTML/").toString());
  }




  /**
   * Returns name of  web server
   */

  public String webServer(String p_applicationShortName)
  {
        String productCode = "APPS";
        int beginIndex = -1;
        int endIndex = -1;
        String webAgent  = plsqlAgent(productCode);
        if (webAgent == null){
            return null;
        }
        String protocolSeparator = "//";
        String serverSeparator = "/";
        beginIndex = webAgent.indexOf(protocolSeparator) + protocolSeparator.length();
        endIndex = webAgent.indexOf(serverSeparator, beginIndex);
        if((beginIndex == endIndex) || (beginIndex == protocolSeparator.length()) ||
        (endIndex <= protocolSeparator.length()) ||
        (beginIndex == -1 ) || (endIndex == -1))
        {
            m_errorStack.addMessage("FND","AF_WCFG_BAD_AGENT_URL_FORMAT");
            m_errorStack.addToken("URL", webAgent);
            m_errorStack.addToken("PROFILE", new StringBuffer(productCode).append("_WEB_AGENT").toString());
            m_errorStack.addToken("FORMAT", "http://server[:port]/DAD[/]");
            return null;
         }
         return trail_slash(webAgent.substring(0, endIndex));
  }


  /**
   * Returns DAD name for given product code.
   */
  String DAD(String p_productCode){
        String webAgent   = plsqlAgent(p_productCode);
        if(webAgent  == null){
          return null;
        }
        webAgent = trail_slash(webAgent);
        String protocolSeparator = "//";
        int hostIndex = webAgent.indexOf(protocolSeparator) + protocolSeparator.length();
        int beginIndex = webAgent.indexOf("/", hostIndex) + 1;
        int endIndex = webAgent.indexOf("/", beginIndex);
        if ((beginIndex == endIndex) ||
            (hostIndex <= protocolSeparator.length()) ||
            (beginIndex <= protocolSeparator.length() + 2) ||
            (endIndex <= protocolSeparator.length() + 3))
        {
            m_errorStack.addMessage("FND","AF_WCFG_BAD_AGENT_URL_FORMAT");
            m_errorStack.addToken("URL", webAgent);
            m_errorStack.addToken("PROFILE", new StringBuffer(p_productCode).append("_WEB_AGENT").toString());
            m_errorStack.addToken("FORMAT", "http://server[:port]/DAD[/]");
            return null;
        }
        return trail_slash(webAgent.substring(beginIndex, endIndex));
  }


  String gfm_agent(String p_productCode){
        return plsqlAgent(p_productCode);
  }

  /**
   * Collapses any run of trailing slashes to exactly one: "a//" gives "a/", and "" gives "/".
   * Callers pass non-null values.
   */
  String trail_slash(String p_string)
  {
        String retVal = p_string;
        while(retVal.endsWith("/"))
        {
            retVal = retVal.substring(0, retVal.length() - 1);
        }
        return new StringBuffer(retVal).append("/").toString();
  }

  /**
   * creates a shallow copy of URLUtils, setting AppsContext to the
   * new parameter.  If newContext is equal to this object's AppsContext
   * or newContext is null, then null is returned.
   * @param newContext new AppsContext
   * @return new URLUtils object having updated AppsContext, or null if not updated
   */
  public Object clone(final Context newContext)
  {
    // Null is returned for a null or identical context, so callers must keep the existing object
    // in that case.
    if (newContext == null || newContext == m_context)
      return null;

    return new URLUtils((AppsContext)newContext, this);
  }


  /*
   * This method is used to get the help URL of a linking target.
   * The linking target is looked up through the AK region named in the function's web HTML call,
   * or is the function name itself when the function has an entry in FND_HELP_TARGETS or no web HTML call.
   * @param p_applicationShortName - Application short name
   * @param p_webHTMLCall - the function name
   * @return the help URL of the linking target, or null
   */
  public String getHelpURL(String p_applicationShortName, String p_webHTMLCall)
  {
    // Null or empty arguments, or a missing context, give null without touching the database.
    if(m_context == null || 
       p_applicationShortName == null || "".equals(p_applicationShortName) ||
       p_webHTMLCall == null || "".equals(p_webHTMLCall))
    {
      return null;
    }
    
    String helpTarget = null;
    String url = null;
    String webHTMLCall = null;
    OraclePreparedStatement fndStmt = null;
    ResultSet fndRS = null;
    OraclePreparedStatement akStmt = null;
    ResultSet akRS = null;
    try
    {      
      Connection connection = m_context.getJDBCConnection();

      fndStmt =(OraclePreparedStatement)
                connection.prepareStatement(fndSql);
      fndStmt.defineColumnType(1, Types.VARCHAR, 260);
      fndStmt.setString(1,p_webHTMLCall);
      
      fndRS = fndStmt.executeQuery();
      // No row means the function is unknown or already has a help target; in both cases the
      // function name itself is used.
      if (fndRS.next())
      {
          webHTMLCall = fndRS.getString(1);
      }

      if(webHTMLCall != null && !"".equals(webHTMLCall))
      {
        String queryString = "";
        if(webHTMLCall.indexOf("?") != -1)
        {
          queryString = webHTMLCall.substring(webHTMLCall.indexOf("?") + 1);
        }

        StringTokenizer token = new StringTokenizer(queryString, "&");

        String name = null;
        String value = null;
        String akRegionCode = null;
        int akRegionApplicationId = -1;
        boolean akRegionCodeDetermined = false;
        boolean akRegionApplicationIdDetermined = false;
        // The first akRegionCode and the first akRegionApplicationId win; the loop stops once both
        // have been seen.
        while(token.hasMoreTokens())
        {
          String tokenizedString = token.nextToken();

          int equalIndex = tokenizedString.indexOf("=");
          // A parameter without "=" names neither region value.
          if(equalIndex == -1)
            continue;
          name = tokenizedString.substring(0, equalIndex);
          value = tokenizedString.substring(equalIndex + 1);

          if("akRegionCode".equals(name) && !akRegionCodeDetermined)
          {
            akRegionCode = value;
            akRegionCodeDetermined = true;
          }
          else if("akRegionApplicationId".equals(name) && !akRegionApplicationIdDetermined)
          {
            akRegionApplicationId = Integer.parseInt(value);
            akRegionApplicationIdDetermined = true;
          }

          if(akRegionCodeDetermined && akRegionApplicationIdDetermined)
          {
            break;
          }
        }
        
        // A web HTML call without both region parameters gives null, not the function name.
        if(akRegionCode != null && !"".equals(akRegionCode) && 
           akRegionApplicationId != -1)      
        {
          akStmt = (OraclePreparedStatement) connection.prepareStatement(regionSql);
    
          akStmt.defineColumnType(1, Types.VARCHAR, 240);
          
          akStmt.setInt(1,akRegionApplicationId);
          akStmt.setString(2,akRegionCode);
          akRS = akStmt.executeQuery();
          
          if(akRS.next())
          {
            helpTarget = akRS.getString(1);
          }
        }
        else
        {
          return null;
        }
      }
      else
      {
        helpTarget = p_webHTMLCall;
      }

      if(helpTarget != null && !"".equals(helpTarget))
      {
        // Goes through the context's URLUtils rather than this instance.
        url = m_context.getURLUtils().getURL(p_applicationShortName, helpTarget);
      }
    }
    catch(SQLException | NumberFormatException qx)
    {
       // SQL errors and a non-numeric region application id are printed and the result stays null.
       System.err.println(qx.toString());
       qx.printStackTrace();
    }
    finally 
    {
      try
      {
        if(fndStmt != null)
        {
          fndStmt.close();
          fndStmt = null;
        }
  
        if(fndRS != null)
        {
          fndRS.close();
          fndRS = null;
        }
  
        if(akStmt != null)
        {
          akStmt.close();
          akStmt = null;
        }
  
        if(akRS != null)
        {
          akRS.close();
          akRS = null;
        }
      }
      catch(SQLException qx)
      {
        System.err.println(qx.toString());
        qx.printStackTrace();
      }
    }
    return url;
  }

  /**
   * NOT EXISTS leaves out functions that have their own help target, so those fall through to
   * using the function name.
   */
  private final static String fndSql = 
    "select fff.web_html_call from fnd_form_functions fff where fff.function_name = :1 and not exists"+
    " (select fht.target_name from fnd_help_targets fht where target_name = fff.function_name)" ;

  private final static String regionSql = 
    "select help_target from ak_regions where region_application_id = :1 and region_code = :2 ";
}
