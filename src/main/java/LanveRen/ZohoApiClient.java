/*
 * Sends HTTP calls to a CRM REST API with an OAuth token and turns the JSON responses into
 * records. buildRequest prepares every call, and queryRecords resets the decoder, buffer and
 * parser before sending. While the body arrives, onData stores the bytes and feeds them to the
 * decoder, which passes characters back through characters to the parser. After the send,
 * queryRecords maps status codes to exceptions, rethrows any error saved while streaming and
 * finishes the parser. The parser and buffer are instance fields, so overlapping queryRecords
 * calls on one instance would share them.
 */
package LanveRen;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Client for the Zoho CRM REST API.
 * 
 */
public class ZohoApiClient implements HttpEventListener, ColumnProvider, CharDataHandler {
	
    /**
     * Holds the whole response body of the last call. It is used for the 202 and 400 paths.
     */
    private ResponseBuffer responseBuffer = new ResponseBuffer();
    
    /**
	 * Decodes the response bytes and passes the characters to the parser.
	 */
    private JsonByteDecoder jsonHandler;
    
    /**
	 * Parses the JSON response into records.
	 */
    private JsonResultParser responseParser;
    
    /**
	 * The exception thrown while getting the response.
	 */
    private Exception lastError = null;

    /**
     * Runs a call with no body, no JSON listener and no 10-second timeout, and collects the whole
     * response body in memory; the call is closed even if execute throws.
     */
    public byte[] fetchBytes(MetaDataRequest request, String source) throws CrmException {
        ByteSink sink = new ByteSink();
        HttpCall call = buildRequest(request, source, "", "", false, false);
        call.setSink(sink);
        try {
            call.execute();
            return sink.toByteArray();
        } finally {
            call.close();
        }
    }

    /**
     * Attaches the stream:content stream, read fully into memory, under the form field named file;
     * when that attachment is absent, it attaches the file by name instead.
     */
    public String uploadFile(MetaDataRequest request, String source, String fileName) throws CrmException {
        HttpCall call = buildRequest(request, source, "", "", false, false);
        if (request.getAttachment("stream:content") != null) {
            call.attachStream("file", fileName,
                    StringUtils.readAll((InputStream) request.getAttachment("stream:content")));
        } else {
            call.attachFile("file", fileName);
        }
        try {
            return new ByteSink().transfer(call, "upload");
        } finally {
            call.close();
        }
    }

    private HttpCall buildRequest(MetaDataRequest request, String source,
            String postData, String modifiedSince, boolean enableJson,
            boolean longTimeout) throws CrmException {
        HttpRequest httpRequest = new HttpRequest(request.getConnection(),
                ModuleFilter.settingsFor(request));
        HttpCall call = new HttpCall(httpRequest);
        httpRequest.setAddress(source);
        String token = request.getValue("token");

        // A missing or empty token stops the call before any header is set, with a 500 error.
        if (StringUtils.isEmpty(token)) {
            throw ErrorFactory
                    .create("500",
                            "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.",
                            new Object[0]);
        } else {
            // For a DownloadFile operation that has a stream:FileStream attachment, the response
            // is written to that stream.
            if (StringUtils.equalsIgnoreCase("DownloadFile", request.getValue("operation"))
                    && request.getAttachment("stream:FileStream") != null) {
                httpRequest.setOutputStream((OutputStream) request
                        .getAttachment("stream:FileStream"));
            }
            // The token is sent in the Authorization header after the scheme prefix shown, and
            // JSON is requested through the Accept header.
            httpRequest.setAuthorization("Zoho-oauthtoken " + token);
            httpRequest.setAccept("application/json");
        }
        if (!StringUtils.isEmpty(request.getValue("HTTPVersion"))) {
            httpRequest.setHttpVersion(request.getValue("HTTPVersion"));
        }
        call.setBody(postData);
        if (!StringUtils.isEmpty(modifiedSince)) {
            httpRequest.getHeaders().put("If-Modified-Since", modifiedSince);
        }
        // The 10000 ms timeout is set only for long-timeout calls and only while verbosity, read
        // as an int with a default of 0, is below 3; for example, verbosity 3 leaves the timeout
        // unset.
        if (StringUtils.toInt(request.getValue("verbosity"), 0) < 3 && longTimeout) {
            httpRequest.setTimeout(10000);
        }
        // Only JSON-enabled calls register this object as the listener, so only those calls feed
        // onData.
        if (enableJson) {
            call.setListener(this);
        }
        return call;
    }

    public void queryRecords(MetaDataRequest request, String postData,
            String requestType, String url, String modifiedSince,
            String repeatXPath, ResultVisitor resultVisitor) throws CrmException {
        HttpCall call = buildRequest(request, url, postData, modifiedSince, true, true);
 
        // Any caught CrmException sets this to false, and finish runs only when the send raised
        // none; a 400 body that is parsed and passes validation still skips finish.
        boolean isCompleted = true;

        // The decoder, parser and buffer must be new before send, because onData uses them while
        // the body arrives.
        jsonHandler = new JsonByteDecoder("UTF8", this);
        responseBuffer = new ResponseBuffer();
        lastError = null;
        responseParser = new JsonResultParser(request);
        responseParser.setStreaming(true);
        responseParser.setFormat(JsonResultParser.DEFAULT_FORMAT);
        responseParser.setContentType("application/json;charset=utf-8");
        responseParser.setKeepRaw(false);
        responseParser.setCaseSensitive(false);
        responseParser.setFlatten(false);

        if (resultVisitor != null) {
            responseParser.setResultVisitor(resultVisitor);
        }

        // isbulkoperation defaults to false; bulk calls skip the per-record validation on both the
        // 202 path and the 400 path.
        boolean isBulk = StringUtils.toBoolean( request.getValue("isbulkoperation"), false);

        // Pairs the i-th aggregatexpaths value with the i-th aggregatenames value, keyed by the
        // path.
        Hashtable aggregates = new Hashtable();
        for (int i = 0; i < request.getValueCount("aggregatexpaths"); i++) {
            aggregates.put(request.getValueAt("aggregatexpaths", i), request.getValueAt("aggregatenames", i));
        }
        responseParser.setAggregates(aggregates);
        
        // Maps the two paging paths under /json/info to the names morerecords and nextpagetoken;
        // this map is passed to the parser together with the repeat path or paths.
        Hashtable pagingPaths = new Hashtable();
        pagingPaths.put("/json/info/more_records", "morerecords");
        pagingPaths.put("/json/info/next_page_token", "nextpagetoken");
        
        if (!StringUtils.isEmpty(request.getValue("subrepeatelement"))) {
            responseParser.setSubRepeatElement(request.getValue("subrepeatelement"));
        }
        
        // With more than one repeatelementxpath value, all of them are used; otherwise only the
        // repeatXPath argument is used.
        if (request.getValueCount("repeatelementxpath") > 1) {
            ArrayList repeatPaths = new ArrayList();
            for (int i = 0; i < request.getValueCount("repeatelementxpath"); i++) {
                repeatPaths.add(request.getValueAt("repeatelementxpath", i));
            }
            responseParser.setRepeatPaths(pagingPaths, repeatPaths, true);
        } else {
            responseParser.setRepeatPath(pagingPaths, repeatXPath, true);
        }
        
        try {
            call.send(requestType);
            // A non-bulk 202 is checked using the buffered body; each record's status at the repeat
            // path is validated.
            if (!isBulk && call.getStatusCode() == 202) {
                String result = responseBuffer.asString();
                if (result != null) {
                    responseParser.parse(result, repeatXPath);
                    validateResponse(responseParser.getResponses());
                }
            }

        } catch (CrmException ex) {
            int responseCode = call.getStatusCode();
            isCompleted = false;
            // Module errors are matched by message text before the status code is checked, so they
            // become ModuleException whatever the code is.
            if (StringUtils.contains(StringUtils.getMessage(ex), "INVALID_MODULE", true)
                    || StringUtils.contains(
                    StringUtils.getMessage(ex),
                    "module not suppoted for search", true)) {
                throw new ModuleException(StringUtils.getMessage(ex));
            } else if (StringUtils.contains(StringUtils.getMessage(ex),
                    "Invalid layoutid", true)) {
                throw new ModuleException(StringUtils.getMessage(ex));
            } else if (responseCode == 400) {
                // Unless listingmetadata is true, a 400 is not rethrown as is. A column-limit
                // message becomes a CrmException with advice added; otherwise the buffered body is
                // parsed and, for non-bulk calls, validated, so a 400 whose records pass
                // validation ends without an exception.
                if (!StringUtils.toBoolean(request.getValue("listingmetadata"),
                        false)) {
                    if (StringUtils.contains(StringUtils.getMessage(ex),
                            "select columns limit exceeded", true)) {
                        throw new CrmException(
                                responseCode
                                        + "",
                                StringUtils.getMessage(ex)
                                        + ". Please set UseCOQL to false in the Connection String to be able to select more than 50 columns.");
                    }
                    String result = responseBuffer.asString();
                    if (result != null) {
                        // A body starting with the key of the repeat path (such as {"data" or
                        // {"currencies") is parsed from that path, anything else from /json.
                        responseParser
                                .parse(result,
                                        (StringUtils.startsWith(result,
                                                "{\"" + repeatXPath.substring(repeatXPath.lastIndexOf('/') + 1) + "\"",
                                                true) ? repeatXPath
                                                : "/json"));
                        if (!isBulk) {
                            validateResponse(responseParser
                                    .getResponses());
                        }
                    }
                } else {
                    throw ex;
                }
            } else if (responseCode == 304) {
                // A 304 returns at once; finally still closes the call, but a saved streaming
                // error is not rethrown and the parser is not finished.
                return;
           } else if (responseCode == 429) { // HTTP Too many Requests
                Long resetTime;
                try {
				    resetTime =  Long.parseLong(call.getResponseHeaders().get("x-ratelimit-reset"));
                } catch (Exception parseEx) {
                    resetTime = 0L;	// a missing or non-numeric header counts as 0
                }
                DateParser resetTimeDate = DateParser.fromEpoch(
                        resetTime.longValue(), true);
                DateParser now = new DateParser();
                long waitSec = resetTimeDate.getSeconds()
                        - now.getSeconds();
                
                RateLimitException retryException = new RateLimitException(
                        "429", StringUtils.getMessage(ex));
                int retrySec = (int) waitSec;
                // The wait is the reset time from the header minus the current time, in seconds.
                // Only a wait of 1 to 59 seconds sets a retry delay, padded by 5 seconds; for
                // example, a 20 s wait gives 25000 ms. A zero header or a time already past gives
                // no delay.
                if (retrySec > 0 && retrySec < 60) {
                    retrySec = retrySec + 5;
                    retryException.setRetryDelay(retrySec * 1000);
                }
                throw retryException;
            } else {
                throw ex;
            }
        } finally {
            if (call != null) {
                call.close();
            }
        }

        // An exception saved by onData while streaming is raised only after the call has been
        // closed, wrapped as a CrmException that carries its message.
        if (lastError != null) {
            throw new CrmException("ZohoCRMException",
                    StringUtils.getMessage(lastError));
        }

        if (isCompleted) {
            responseParser.finish();
        }
    }

    @Override
    public void execute(MetaDataRequest request) throws CrmException 
    {
        // Reads every query argument from request values, uses only the first repeatelementxpath
        // value as the single path, and passes no result visitor.
        queryRecords(request, request.getValue("postdata"), request.getValue("requesttype"),
                request.getValue("url"), request.getValue("modifiedsince"),
                request.getValueAt("repeatelementxpath", 0),null);
    }

    @Override
    public void onContentType(int nIncreased, String contentType) { 
    }

    @Override
    public void onHeader(String key, int nIncreased, String desc) { 
    }

    @Override
    public void onMessage(int nIncreased, String desc) { 
    }

    @Override
    public void onStart(int status) { 
    }

    @Override
    public void onResponseType(int nIncreased, String contentType) {
    }

    @Override
    public void onProxy(String url, String via) {
    }

    @Override
    public void onAuthRequired(int nIncreased, String url, String auth) {
    }

    @Override
    public void onAuthSchemes(String url, boolean[] supportedAuth) {
    }

    @Override
    public void onRequest(String url, String contentType, String auth,
            String cookieString, String proxyString, boolean debug) {
    }

    @Override
    public void onCookie(byte[] b, String name, String value, String domain,
            boolean[] options) {
    }

    @Override
    public void onLog(String str) {
    }

    @Override
    public void onFinish(int status) {
    }

    @Override
    public void onResponseStatus(String url, int nIncreased, String statusString) {
    }

    @Override
    public void onData(int requestType, long nIncreased, int status, byte[] readBytes) {
        // Only data for request type 1 is buffered and decoded. Exceptions are kept in lastError
        // instead of being thrown, so queryRecords reports them after the send.
        if (requestType == 1) {
            try {
                // Each chunk is appended to the raw buffer before it is decoded, so the 202 and
                // 400 paths can parse the whole body again.
                responseBuffer.append(readBytes);
                jsonHandler.decode(readBytes, 0, readBytes.length);
            } catch (Exception ex) {
                lastError = ex;
            }
        }
    }

    @Override
    public void characters(char[] chData, int offset, int length) throws Exception 
    {
        // Receives the characters decoded by jsonHandler, which was created with this instance as
        // its handler, and passes them to the current parser.
        responseParser.characters(chData, offset, length);
    }

    @Override
    public String getName() 
    {
        return null;
    }

    /**
     * Builds one line per response as "code => message", plus any error-field description longer
     * than 2 characters, and throws a 500 validation error if any response has the status error.
     * For example, two responses give two lines joined by a newline, with the trailing newline
     * removed.
     */
    private void validateResponse(ArrayList<ConfigBag> responseArray) throws CrmException {
        StringBuilder responseBuilder = new StringBuilder();

        boolean isResponseFailed = false;
        for (ConfigBag dict : responseArray) {
            responseBuilder.append(dict.get("code"))
                    .append(" => ").append(dict.get("message"));

            StringBuilder errorFieldBuilder = new StringBuilder(new CrmQueryDriver().describeErrors(dict));
            
            if (errorFieldBuilder.length() > 2) {
                responseBuilder.append(errorFieldBuilder);
            }
            
            responseBuilder.append("\n");

            // Responses after the first error are still described, so the message lists every
            // response.
            if (!isResponseFailed && "error".equals(dict.get("status"))) {
                isResponseFailed = true;
            }
        }

        if (responseBuilder.length() > 0) {
            responseBuilder.setLength(responseBuilder.length() - 1);
        }

        if (isResponseFailed) {
            throw ErrorFactory.create("500",
                    StringUtils.format("Validation failed : {0}",
                            new String[]{responseBuilder.toString()}),
                    new Object[0]);
        }
    }
    
}
