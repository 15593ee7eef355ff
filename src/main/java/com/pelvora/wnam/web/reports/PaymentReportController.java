/*
 * Serves the payment report pages: customer payments, payment statistics and the payment log, plus
 * tariff and operator payment pages that get only the site list. Every handler puts the "pay"
 * license flag into the model. GET handlers build a default report. POST handlers set the report
 * period and query PaymentStatManager. On a WnamException the POST handlers put the message into
 * "error", clear the report type and render the same view instead of failing.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.paidaccess.CustomerPaymentsReport;
import com.pelvora.wnam.documents.paidaccess.PaymentStatReport;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.reports.SmsStatReport;

import java.text.ParseException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/wnam")
public class PaymentReportController extends BaseReportController
{
  @Autowired
  private LicenseManager licenseManager;
  @Autowired
  private PaymentStatManager paymentStatManager;
  @Autowired
  private CustomerManager customerManager;
  
  @RequestMapping(method=RequestMethod.GET, value={"/rep_customer_payments"})
  public String custPaymentsReport(ModelMap model, @RequestParam(required=false) String customerId) throws WnamException
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    // An empty id counts as no customer. An unknown id throws here, while the POST handler turns
    // the same case into an error message.
    if ((customerId != null) && (!customerId.isEmpty()))
    {
      Customer customer = this.customerManager.find(customerId);
      if (customer == null) {
        throw new WnamException("Пользователь не найден");
      }
      model.addAttribute("customer", customer);
    }
    CustomerPaymentsReport report = new CustomerPaymentsReport();
    report.setCustomerId(customerId);
    // This report defaults to a period of 24; the other reports in this class use 744.
    report.setPeriod(24);
    model.addAttribute("report", report);
    model.addAttribute("bclient", getActiveClient());
    return "rep_customer_payments";
  }
  
  @RequestMapping(method=RequestMethod.POST, value={"/rep_customer_payments"})
  public String custPaymentsReport(ModelMap model, @ModelAttribute CustomerPaymentsReport report) throws ParseException
  {
    model.addAttribute("report", report);
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    try
    {
      // A missing customer is an error on submit, caught below and shown as a message.
      if ((report.getCustomerId() == null) || (report.getCustomerId().isEmpty()))
      {
        throw new WnamException("Не выбран пользователь");
      }
      Customer customer = this.customerManager.find(report.getCustomerId());
      if (customer == null)
      {
        throw new WnamException("Пользователь не найден");
      }
      // The period is set only after both customer checks pass, so a rejected request never
      // reaches the query.
      setReportPeriod(report);
      Collection<PaymentStat> psr = this.paymentStatManager.getCustomerPaymentsReport(customer.getId(), report.getStartDate(), report.getEndDate());
      // The balance is the sum of the amounts returned for the period; for example, 100 and -30
      // give 70. It is set on the loaded customer for display, and this method never writes it
      // back through the manager.
      double balance = 0.0D;
      for (PaymentStat ps : psr) {
        balance += ps.getAmount();
      }
      customer.setBalance(balance);
      model.addAttribute("data", psr);
      model.addAttribute("customer", customer);
    }
    catch (WnamException e)
    {
      // The report was already put in the model at the start, so the view still gets it together
      // with the error.
      model.addAttribute("error", e.getMessage());
      report.setType(null);
    }
    model.addAttribute("report", report);
    model.addAttribute("bclient", getActiveClient());
    return "rep_customer_payments";
  }
  
  @RequestMapping(method=RequestMethod.GET, value={"/rep_payments"})
  public String paymentsReport(ModelMap model)
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    // The GET side builds a PaymentStatReport, while the POST side binds an SmsStatReport; both
    // carry the period and the expand_by value, which defaults to "site".
    PaymentStatReport report = new PaymentStatReport();
    report.setPeriod(744);
    report.setExpand_by("site");
    model.addAttribute("report", report);
    model.addAttribute("sites", getSites());
    model.addAttribute("bclient", getActiveClient());
    return "rep_payments";
  }
  
  @RequestMapping(method=RequestMethod.POST, value={"/rep_payments"})
  public String paymentsReport(ModelMap model, @ModelAttribute SmsStatReport report) throws ParseException
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    try
    {
      setReportPeriod(report);
      Site site = this.siteManager.find(report.getSite());
      // The statistics are grouped by the submitted expand_by value and scoped to the chosen site
      // and the result of sitesByUser(). A ParseException is not caught and propagates out of the
      // handler.
      model.addAttribute("data", this.paymentStatManager.getPaymentStat(report.getStartDate(), report.getEndDate(), site, report.getExpand_by(), sitesByUser()));
    }
    catch (WnamException e)
    {
      model.addAttribute("error", e.getMessage());
      report.setType(null);
    }
    model.addAttribute("report", report);
    model.addAttribute("sites", getSites());
    model.addAttribute("bclient", getActiveClient());
    return "rep_payments";
  }
  
  @RequestMapping(method=RequestMethod.GET, value={"/rep_payments_log"})
  public String paymentsLogReport(ModelMap model)
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    PaymentStatReport report = new PaymentStatReport();
    report.setPeriod(744);
    report.setExpand_by("site");
    model.addAttribute("report", report);
    model.addAttribute("sites", getSites());
    model.addAttribute("bclient", getActiveClient());
    return "rep_payments_log";
  }
  
  @RequestMapping(method=RequestMethod.POST, value={"/rep_payments_log"})
  public String paymentsLogReport(ModelMap model, @ModelAttribute SmsStatReport report) throws ParseException
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    try
    {
      setReportPeriod(report);
      Site site = siteManager.find(report.getSite());
      // The log for one site and period; its total is put in the model as "balance" rather than
      // set on any object.
      Collection<PaymentStat> psr = paymentStatManager.getPaymentsLogReport(site, report.getStartDate(), report.getEndDate());
      model.addAttribute("data", psr);
      double balance = 0.0D;
      for (PaymentStat ps : psr) {
        balance += ps.getAmount();
      }
      model.addAttribute("balance", balance);
    }
    catch (WnamException e)
    {
      model.addAttribute("error", e.getMessage());
      report.setType(null);
    }
    model.addAttribute("report", report);
    model.addAttribute("sites", getSites());
    model.addAttribute("bclient", getActiveClient());
    return "rep_payments_log";
  }
  
  /**
   * No method is given in the mapping, so any HTTP method reaches this handler; it supplies only
   * the pay flag, the sites and the active client.
   */
  @RequestMapping({"/rep_tariffs"})
  public String tariffsReport(ModelMap model)
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    model.addAttribute("sites", getSites());
    model.addAttribute("bclient", getActiveClient());
    return "rep_tariffs";
  }
  
  @RequestMapping({"/rep_oper_payments"})
  public String operPaymentsReport(ModelMap model)
  {
    model.addAttribute("pay", Boolean.valueOf(this.licenseManager.isEnabled("pay")));
    model.addAttribute("sites", getSites());
    model.addAttribute("bclient", getActiveClient());
    return "rep_oper_payments";
  }
}
