/*
 * Serves the flows report page. The GET handler prepares an empty report with a default period.
 * The POST handler binds the submitted report and loads flows for its one URL through FlowManager.
 * Both handlers look up the customer when an id is given and throw if it is missing. Both then
 * hand the report and the active client to the "rep_flows" view.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.reports.CustomerFlowReport;
import com.pelvora.wnam.reports.CustomerTrafficReport;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.annotation.Obsolete;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/wnam")
@Obsolete
public class FlowsReportController extends BaseReportController
{
  @Autowired
  private FlowManager flowManager;
  @Autowired
  private CustomerManager customerManager;
  
  
  @RequestMapping(method=RequestMethod.GET, value={"/rep_flows"})
  public String flowsReport(ModelMap model, @RequestParam(required=false) String customerId) throws Exception
  {
    // An empty id counts as no id: no customer goes into the model, but the report is still built
    // with the id as given.
    if ((customerId != null) && (!customerId.isEmpty()))
    {
      Customer customer = this.customerManager.find(customerId);
      if (customer == null) {
        throw new Exception("Пользователь не найден");
      }
      model.addAttribute("customer", customer);
    }
    
    // The report is created as a CustomerFlowReport, the same class the POST handler binds back
    // from the form.
    CustomerTrafficReport report = new CustomerFlowReport();
    report.setCustomerId(customerId);
    // Default period value for the first render; the payment reports' GET handlers use the same
    // value.
    report.setPeriod(744);
    model.addAttribute("report", report);
    model.addAttribute("bclient", getActiveClient());
    return "rep_flows";
  }
  
  @RequestMapping(method=RequestMethod.POST, value={"/rep_flows"})
  public String flowsReportForm(ModelMap model, @ModelAttribute CustomerFlowReport report) throws Exception
  {
    // This runs before the report's dates are read in the getFlows call below, so whatever it sets
    // on the report is in place by then.
    setReportPeriod(report);
    if ((report.getCustomerId() != null) && (!report.getCustomerId().isEmpty()))
    {
      Customer customer = this.customerManager.find(report.getCustomerId());
      if (customer == null) {
        throw new Exception("Пользователь не найден");
      }
      model.addAttribute("customer", customer);
    }
    
    // The flow query takes a list, but only the one submitted URL goes in; a null URL still adds a
    // null element.
    List<String> urls = new ArrayList<String>(1);
    urls.add(report.getUrl());
    model.addAttribute("data", this.flowManager.getFlows(report.getCustomerId(), report.getStartDate(), report.getEndDate(), urls));
    model.addAttribute("report", report);
    model.addAttribute("bclient", getActiveClient());
    return "rep_flows";
  }
}
